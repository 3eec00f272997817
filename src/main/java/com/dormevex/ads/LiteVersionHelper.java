/*
 * Coordinates the advertising and paid-upgrade features of the free edition for one Activity.
 * onCreate builds the ConsentInfo, portrait and landscape banner units, an interstitial unit and a
 * native ad unit, with empty banner and interstitial units on platforms without ad support. It
 * then shows the banner that matches the current orientation. Every load method checks consent
 * through ConsentInfo and passes its personalization decision to the unit. The helper is itself
 * the callback for all three unit types. It also offers dialogs leading to the paid version on
 * Google Play and checks airplane mode and connectivity. onCreate must run before the banner,
 * consent, native-ad and lifecycle methods, since they use the objects it creates.
 */
package com.dormevex.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.dormevex.common.EmuEnvironment;
import com.dormevex.johnsneslite.R;

public class LiteVersionHelper implements InterstitialAdUnit.Callback, BannerAdUnit.Callback, NativeAdUnit.Callback {

    public final static int HANDLER_ID_SHOWMSG          = 10000;
    /**
     * Posted to mHandler on every outcome of the license dialog.
     */
    public final static int HANDLER_ID_CLOSE            = 10002;
    private static final boolean STRICT_AD_CHECK         = false;      // ConsentInfoでの確認

    private boolean     mShowBAd            = true;             // BannerAdが表示されたか
    private boolean     mShowIAd            = true;             // InterstitialAdが表示されたか
    private boolean     mAdActive           = false;            // BannerAdが実行中（広告をロードした場合はtrue）

    /**
     * Points at mBannerAdUnitP or mBannerAdUnitL once resetBannerAd has run; while null,
     * loadBannerAd is a no-op.
     */
    private BannerAdUnit mCurrentBannerAdUnit = null;           // 画面モードが変更になった場合に、対応するどちらのBannerAdUnitを使うか
    private BannerAdUnit mBannerAdUnitP     = null;             // BannerAd（縦画面用）
    private BannerAdUnit mBannerAdUnitL     = null;             // BannerAd（横画面用）
    private InterstitialAdUnit mInterstitialAdUnit = null;      // InterstitialAd
    private NativeAdUnit mNativeAdUnit       = null;            // NativeAdクラス

    private boolean     mShowMsg            = false;            // 通知ダイアログ表示中フラグ
    private Activity    mParentActivity     = null;             // 親のActivity
    private Handler     mHandler            = null;             // ハンドラー
    private String      mUri                = null;             // 有料版のURI

    private int         mBAdPriorityP       = 0;                // BannerAdの状態（縦画面用）
    private int         mBAdPriorityL       = 0;                // BannerAdの状態（横画面用）

    private ConsentInfo mConsentInfo        = null;             // ConsentInfoクラス（EU圏の広告同意用）

    /**
     * コンストラクタ
     * @param activity 親のActivity
     * @param handler 親のスレッドへのハンドラー
     * @param uri 有料版へのURI
     */
    public LiteVersionHelper(final Activity activity, final Handler handler, final String uri) {

        mParentActivity = activity;
        mHandler = handler;
        mUri = uri;

        // Initializes the Mobile Ads SDK with the application context, before onCreate creates any
        // unit.
        MobileAds.initialize(activity.getApplicationContext(), "YOUR_ADMOB_APP_ID");

    }

    private boolean isLandscape() {
        return mParentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean getShowAd() {
        // On platforms without ad support this reports true regardless of the flags.
        if (!EmuEnvironment.isAdSupportedPlatform(mParentActivity)) {
            return true;
        }
        return mShowBAd || mShowIAd;  // InterstitilAdかBannerAdのいずれかが表示された場合にtrue
    }

    public boolean getShowInterstitialAd() {
        // Needs the unit created in onCreate; true from showAd until the ad is closed.
        return mInterstitialAdUnit.getShow();
    }

    public boolean isAdActive() {
        return mAdActive;
    }

    //--------------------------------------------------------------------------------
    // BannerAd関連のメソッド
    //--------------------------------------------------------------------------------

    /**
     * BannerAdのロード
     */
    public void loadBannerAd() {
        if (mCurrentBannerAdUnit == null) {
            return;
        }
        // The current unit is loaded only with consent, using ConsentInfo's personalization
        // choice.
        if (!mConsentInfo.isAdConsented()) {
            return;    // 広告許可が無い場合は表示しない
        }
        boolean personalizedAd = mConsentInfo.isPersonalizedAd();   // 広告の状態
        mCurrentBannerAdUnit.loadAd(personalizedAd);
    }

    /**
     * BannerAdの設定チェック（画面変更時に行う）
     */
    public void resetBannerAd() {
        // 両方を不可視にする
        mBannerAdUnitP.setVisibility(View.GONE);  // 表示終わり
        mBannerAdUnitL.setVisibility(View.GONE);  // 表示終わり
        // 対応するAdを可視にして読み込む
        mCurrentBannerAdUnit = isLandscape() ? mBannerAdUnitL : mBannerAdUnitP;
        // Both frames were hidden first so only the chosen one shows; for example, after rotating
        // to landscape, mBannerAdUnitL becomes visible while the portrait frame stays GONE.
        mCurrentBannerAdUnit.setVisibility(View.VISIBLE);
        // A unit that already loaded keeps its ad; only a unit without one is asked to load, and
        // its loadAd also ignores a repeat while a request is pending.
        if (mCurrentBannerAdUnit.getShow()) {
        } else {
            loadBannerAd();
        }
    }

    //--------------------------------------------------------------------------------
    // InterstitialAd関連のメソッド
    //--------------------------------------------------------------------------------

    /**
     * InterstitialAdのロード
     */
    public void loadInterstitialAd() {

        // Returning here means the empty InterstitialAdUnit built for unsupported platforms is
        // never asked to load.
        if (!EmuEnvironment.isAdSupportedPlatform(mParentActivity)) {
            return;  // 広告未サポートプラットフォーム
        }

        if (mInterstitialAdUnit == null) {
            return;
        }
        if (!mConsentInfo.isAdConsented()) {
            return;    // 広告許可が無い場合は表示しない
        }

        mInterstitialAdUnit.loadAd(mConsentInfo.isPersonalizedAd());
    }

    /**
     * InterstitialAdのロード済み判断
     * @return falseの場合は未ロード
     */
    public boolean isInterstitialAdLoaded() {
        if (mInterstitialAdUnit == null) {
            return false;
        }
        return mInterstitialAdUnit.isLoaded();
    }

    /**
     * InterstitialAdの表示
     * @return falseの場合は未表示
     */
    public boolean showInterstitialAd() {

        if (!EmuEnvironment.isAdSupportedPlatform(mParentActivity)) {
            return false;  // 広告未サポートプラットフォーム
        }

        if (mInterstitialAdUnit == null) {
            return false;
        }
        // showAd returns false when nothing is loaded; after a successful show, the ad must be
        // loaded again before the next one.
        return mInterstitialAdUnit.showAd();
    }

    //--------------------------------------------------------------------------------

    /**
     * ダミーのonCreate（広告関連）
     */
    public void onCreate() {

        // ConsentInfo初期化
        mConsentInfo = new ConsentInfo(mParentActivity);

        // 広告未サポートの場合は空のユニットを使う
        if (!EmuEnvironment.isAdSupportedPlatform(mParentActivity)) {
            // These units have no views or IDs. The banner ones ignore every call, and the
            // interstitial is never loaded or shown, because the public methods check the platform
            // first.
            mBannerAdUnitP = new BannerAdUnit();
            mBannerAdUnitL = new BannerAdUnit();
            mInterstitialAdUnit = new InterstitialAdUnit();
        } else {
            // AdMobの設定
            mBannerAdUnitP = new BannerAdUnit(
                    (AdView)mParentActivity.findViewById(R.id.adViewPortrait),
                    (AdFrameLayout)mParentActivity.findViewById(R.id.adFramePortrait),
                    this);
            mBannerAdUnitL = new BannerAdUnit(
                    (AdView)mParentActivity.findViewById(R.id.adViewLandscape),
                    (AdFrameLayout)mParentActivity.findViewById(R.id.adFrameLandscape),
                    this);
            mInterstitialAdUnit = new InterstitialAdUnit("YOUR_INTERSTITIAL_AD_UNIT_ID", mParentActivity, this);
        }
        // The native unit is created on every platform; loadNativeAd gates it only on consent.
        mNativeAdUnit = new NativeAdUnit("YOUR_NATIVE_AD_UNIT_ID", mParentActivity, this);
        // Sets mCurrentBannerAdUnit and starts the first banner load, which is skipped until
        // consent has been recorded.
        resetBannerAd();  // 基本設定
    }

    /**
     * ダミーのonPause
     */
    public void onPause() {
        // Only banners are paused and resumed; the interstitial and native units are not touched
        // here.
        mBannerAdUnitP.pause();
        mBannerAdUnitL.pause();
    }

    /**
     * ダミーのonResume
     */
    public void onResume() {
        mBannerAdUnitP.resume();
        mBannerAdUnitL.resume();
    }

    /**
     * ダミーのonDestroy
     */
    public void onDestroy() {
        // Destroys both AdViews, then releases ConsentInfo's activity reference so its pending
        // callbacks no longer build or show forms.
        mBannerAdUnitP.destroy();       // adViewを削除
        mBannerAdUnitL.destroy();       // adViewを削除

        // ConsentInfoの終了
        mConsentInfo.destroy();
    }

    /**
     * 有料版への移行を促す通知ダイアログ
     */
    public void showNoticeDlg() {
        // mShowMsg stops a second notice from opening while one is up; every exit path (cancel,
        // purchase, later) clears it.
        if (mShowMsg) {
            return;
        }
        mShowMsg = true;
        AlertDialog.Builder dlg = new AlertDialog.Builder(mParentActivity);
        dlg.setTitle(R.string.app_name);
        dlg.setMessage(R.string.msg_notice_free_version);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mShowMsg = false;
            }
        });
        dlg.setPositiveButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mShowMsg = false;
                // Purchase opens the Google Play confirmation dialog rather than going to the
                // store directly.
                showMarket();
            }
        });
        dlg.setNegativeButton(R.string.button_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mShowMsg = false;
            }
        });
        dlg.show();
    }

    /**
     * ライセンス通知ダイアログ
     */
    public void showLicenseErrorDlg() {
        // Nothing is shown while the activity is finishing.
        if (mParentActivity.isFinishing()) {
            return;
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(mParentActivity);
        dlg.setTitle(R.string.app_name);
        dlg.setMessage(R.string.msg_notice_free_version);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Every way out of this dialog posts HANDLER_ID_CLOSE, so the handler's owner
                // learns that the dialog ended.
                mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
            }
        });
        dlg.setPositiveButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Purchase opens the store directly, then posts the close message.
                showMarketWithoutDialog();
                mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
            }
        });
        dlg.setNegativeButton(R.string.button_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
            }
        });
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
            }
        });
        dlg.show();
    }

    /**
     * Google Play表示（ダイアログ表示）
     */
    public void showMarket() {
        if (mParentActivity.isFinishing()) {
            return;
        }
        AlertDialog.Builder dlg = new AlertDialog.Builder(mParentActivity);
        dlg.setTitle(R.string.menu_purchase);
        dlg.setMessage(R.string.msg_purchase_google_play);
        dlg.setPositiveButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showMarketWithoutDialog();
            }
        });
        dlg.setNegativeButton(R.string.button_cancel, null);
        dlg.show();
    }

    /**
     * Google Play表示（ダイアログなし）
     */
    public void showMarketWithoutDialog() {
        // FLAG_ACTIVITY_NEW_TASK starts the store in its own task; a failure to start it, such as
        // no app handling the URI, is swallowed.
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(mUri));
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mParentActivity.startActivity(it);
        } catch (Exception ignore) { }
    }

    //--------------------------------------------------------------------------------
    // ConsentInfoの関数

    /**
     * ConsentInfoの更新とConsentFormの表示
     * @param listener コンセントインフォーム用のintarerfave
     * @return falseの場合は不要（すでに同意済み、広告表示なし）
     */
    public boolean requestConsentInfoUpdate(ConsentInfo.ConsentInfoListener listener) {
        // Returns false when consent was already recorded and allows ads, and true while the
        // stored status is UNKNOWN; the listener receives later results.
        return mConsentInfo.requestConsentInfoUpdate(listener);
    }

    //--------------------------------------------------------------------------------
    // ネイティブ広告の関数

    /**
     * ネイティブ広告用メニューの作成
     * @param context アプリコンテキスト
     * @param menu ダイアログのメニュー
     * @return NativeAdDialogMenu
     */
    public NativeAdDialogMenu createNativeAdDialogMenu(final Context context, final Menu menu) {
        // The menu is given the helper's shared native unit.
        return new NativeAdDialogMenu(context, menu, mNativeAdUnit);
    }


    /**
     * ネイティブ広告表示
     */
    public void loadNativeAd() {
        if (mNativeAdUnit == null) {
            return;
        }
        if (!mConsentInfo.isAdConsented()) {
            return;
        }
        mNativeAdUnit.loadAd(mConsentInfo.isPersonalizedAd());
    }

    public View getNativeAdView() {
        // Requires onCreate to have created the native unit.
        return mNativeAdUnit.getAdView();
    }

    //--------------------------------------------------------------------------------
    // BAdCallbackインタフェース用
    //--------------------------------------------------------------------------------
    @Override
    public String[] getTestDevices() {
        // An empty array adds no test devices to any request.
        return new String[0];  // テスト端末は指定しない
    }

    @Override
    public void onAdFailedToLoad(BannerAdUnit sender, int errorCode) {
    }

    @Override
    public void onAdLoaded(BannerAdUnit sender) {
        // A banner load marks ads as active; banner failures and all interstitial and native
        // events are ignored.
        mAdActive = true;
        mShowBAd = true;  // BannerAdの表示を行う
    }

    //--------------------------------------------------------------------------------
    // IAdCallbackインタフェース用
    //--------------------------------------------------------------------------------
    @Override
    public void onAdFailedToLoad(InterstitialAdUnit sender, int errorCode) {
    }
    @Override
    public void onAdLoaded(InterstitialAdUnit sender) {
    }
    @Override
    public void onAdShown(InterstitialAdUnit sender) {
    }

    //--------------------------------------------------------------------------------
    // NativeAdCallbackインタフェース用
    //--------------------------------------------------------------------------------
    @Override
    public void onAdFailedToLoad(NativeAdUnit sender, int errorCode) {
    }
    @Override
    public void onAdLoaded(NativeAdUnit sender) {
    }

    //--------------------------------------------------------------------------------
    // 制限チェック
    //--------------------------------------------------------------------------------

    @SuppressLint("NewApi")
    private boolean isAirPlaneMode(final Context context) {
        // Settings.Global is read only from KitKat onward; older versions report airplane mode
        // off.
        if (!EmuEnvironment.isKitkatOrLater()) {
            return false;
        }
        // A missing setting reads as 0, meaning off.
        int flag = Settings.Global.getInt(
                context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0);

        return flag != 0;
    }

    private boolean isNetworkConnected(final Context context) {
        ConnectivityManager manager
                = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // disconnected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    public boolean isRestrictionEnabled(final Context context) {
        if (!EmuEnvironment.isAdSupportedPlatform(context)) {
            return false;
        }
        if (!EmuEnvironment.isKitkatOrLater()) {
            return false;
        }
        boolean isAir = isAirPlaneMode(context);
        boolean isConnect = isNetworkConnected(context);
        // True only on a supported platform running KitKat or later, with airplane mode on and no
        // connected network; for example, airplane mode with Wi-Fi turned back on gives false.
        return isAir && !isConnect;
    }
}
