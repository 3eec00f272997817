/*
 * Fetches one native ad at a time through AdMob's AdLoader and turns it into a filled-in
 * UnifiedNativeAdView. loadAd() starts a request only when none is in flight and no ad is waiting.
 * The loader then calls back into this object, which either stores the ad or just clears the busy
 * flag, and reports the outcome to the Callback. getAdView() builds a view from the stored ad and
 * then drops it, so each loaded ad yields one view and loadAd() can fetch the next one afterwards.
 */
package com.dormevex.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.dormevex.johnsneslite.R;

import java.util.List;

/**
 * ネイティブ広告対応のアドユニット
 */
public class NativeAdUnit extends AdListener implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    private Callback mCallback = null;
    private String mAdUnitId = null;
    private Context mContext;
    private LayoutInflater mInflater = null;
    /**
     * True from the moment a request is sent until either load callback fires; it keeps loadAd()
     * from stacking requests.
     */
    private boolean mBusy = false;
    /**
     * The loaded ad waiting to be shown; getAdView() clears it once the ad has been placed in a
     * view.
     */
    private UnifiedNativeAd mNativeAd = null;

    //############################
    // コンストラクタ
    //############################
    public NativeAdUnit(String adUnitId, Context context, Callback callback) {
        mAdUnitId = adUnitId;
        mContext = context;
        mCallback = callback;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //############################
    // 広告読み込み開始
    // 読み込み中、または読み込み済みの広告がある場合は何もしない
    //############################
    public void loadAd(boolean personalizedAds) {
        if (mBusy) return;
        if (mNativeAd != null) return;

        // アドローダを生成
        AdLoader.Builder builder = new AdLoader.Builder(mContext, mAdUnitId);

        // 新フォーマットの広告を受け取るリスナを登録
        builder.forUnifiedNativeAd(this);

        // 広告フェッチ成否を処理するリスナを登録
        builder.withAdListener(this);

        // 動画の画像オプション設定
        VideoOptions options = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        // ネイティブ広告オプション設定
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(options)
                .build();
        builder.withNativeAdOptions(adOptions);

        // 広告要求
        AdLoader adLoader = builder.build();
        // The flag is set just before the request, so a loadAd() call made while the loader is
        // still working returns early.
        mBusy = true;
        adLoader.loadAd(getAdRequest(personalizedAds));
    }

    //############################
    // 広告View取得
    //############################
    public UnifiedNativeAdView getAdView() {
        // Returns null when nothing is loaded; the dialog menu treats that as having no ad to
        // show.
        if (mNativeAd == null) return null;

        UnifiedNativeAdView adView = createAdView(mNativeAd);
        // Clearing the stored ad makes the next getAdView() return null until another load
        // completes, and lets loadAd() send a new request.
        mNativeAd = null;
        return adView;
    }

    //############################
    // interface UnifiedNativeAd.OnUnifiedNativeAdLoadedListener
    //############################
    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
        // ネイティブ広告取得完了
        mBusy = false;

        // 広告を保存
        mNativeAd = unifiedNativeAd;

        // activityへ
        mCallback.onAdLoaded(this);
    }

    //############################
    // interface extends AdListener
    //############################
    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Clearing the flag lets a later loadAd() retry; no ad is stored, so getAdView() keeps
        // returning null.
        mBusy = false;
        mCallback.onAdFailedToLoad(this, errorCode);
    }

    //############################
    // 広告リクエスト取得
    //############################
    private AdRequest getAdRequest(boolean personalizedAds) {
        AdRequest.Builder builder = new AdRequest.Builder();
        
        // テスト機器
        String[] testDevices = mCallback.getTestDevices();
        // The callback must return an array, which may be empty; each entry is registered as a
        // test device for this request.
        for (String td : testDevices) {
            builder.addTestDevice(td);
        }

        if (personalizedAds == false) {
            // 非パーソナライズド広告
            Bundle extras = new Bundle();
            // The extras are added only when personalizedAds is false, and they are attached to
            // the AdMob adapter so the request asks for non-personalized ads.
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    //############################
    // AdFieldを組み立ててネイティブ広告ビューを取得
    //############################
    private UnifiedNativeAdView createAdView(UnifiedNativeAd nativeAd) {
        // レイアウト担当のファイルをビューに変換する
        // このビューはUnifiedNativeAdView
        final UnifiedNativeAdView adView = (UnifiedNativeAdView) mInflater.inflate(R.layout.nad_unified_dialog, null);

        // ビデオ有効のときの表示制御
        VideoController videoController = nativeAd.getVideoController();
        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // ビデオ、画像表示制御
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        ImageView mainImageView = adView.findViewById(R.id.ad_image);
        // Video ads use the MediaView and hide the image view; otherwise the image view shows the
        // first image, falls back to the icon, or is hidden when the ad has neither.
        if (videoController.hasVideoContent()) {
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);
            List<NativeAd.Image> images = nativeAd.getImages();
            // Example: an ad with no images but with an icon shows the icon in the main image
            // view; with neither, the image view is removed from the layout.
            if (images.size() == 0) {
                // imagesが無いときはiconを使う
                if (nativeAd.getIcon() != null) {
                    mainImageView.setImageDrawable(nativeAd.getIcon().getDrawable());
                } else {
                    mainImageView.setVisibility(View.GONE);
                }
            } else {
                mainImageView.setImageDrawable(images.get(0).getDrawable());
            }
        }

        // 各アドパーツのビューを登録
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        // Each part is registered on the ad view before setNativeAd() so the SDK knows which views
        // belong to the ad.
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        // 各アドパーツにデータをセット
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // bodyはheadlineが一行に収まるときのみ有効にする
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((TextView) adView.getHeadlineView()).post(new Runnable() {
            @Override
            public void run() {
                // headlineが二行以上の場合はbodyを無効とする
                Layout l = ((TextView) adView.getHeadlineView()).getLayout();
                // The headline's Layout exists only after the view has been measured, which is why
                // this check is posted to run later; if the Layout is still null, the body stays
                // visible.
                if (l != null && l.getLineCount() >= 2) {
                    adView.getBodyView().setVisibility(View.GONE);
                }
            }
        });

        // advertiserを優先表示
        if (nativeAd.getAdvertiser() == null) {
            // INVISIBLE keeps the advertiser's space in the layout, whereas GONE would collapse
            // it.
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
            // When an advertiser is shown, the body is hidden whatever the headline's length, so
            // the posted line check only matters when the advertiser is null.
            adView.getBodyView().setVisibility(View.GONE);
        }

        // NativeAdObjectを設定
        adView.setNativeAd(nativeAd);

        return adView;
    }

    //############################
    // コールバック
    //############################
    public interface Callback {
        /**
         * Called on every request, and the result is iterated directly, so it must not be null.
         */
        String[] getTestDevices();
        /**
         * Called after the ad is stored, so calling getAdView() on obj from inside this callback
         * already returns a view.
         */
        void onAdLoaded(NativeAdUnit obj);
        /**
         * Receives the SDK's error code unchanged.
         */
        void onAdFailedToLoad(NativeAdUnit obj, int errorCode);
    }
}
