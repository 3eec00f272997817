/*
 * Manages one full-screen AdMob interstitial at a time. loadAd creates the InterstitialAd lazily
 * and requests an ad; the AdListener callbacks clear the loading flag and forward results to
 * Callback. showAd displays a loaded ad and discards the instance, so the next loadAd builds a
 * fresh one with the same unit ID. mShow stays true from showAd until the ad reports that it was
 * closed.
 */
package com.dormevex.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * インタースティシャル広告（全画面広告）管理クラス
 */
public class InterstitialAdUnit extends AdListener {

    /**
     * コールバックインターフェース
     */
    public interface Callback {
        /**
         * Read on every request; it must return a non-null array, since getAdRequest iterates it.
         */
        String[] getTestDevices();
        void onAdLoaded(final InterstitialAdUnit sender);
        void onAdFailedToLoad(final InterstitialAdUnit sender, int errorCode);
        void onAdShown(final InterstitialAdUnit sender);
    }

    private Context     mContext    = null;         // コンテキスト
    private Callback    mCallback   = null;         // Callbackインターフェース

    /**
     * A null ID makes loadAd a no-op.
     */
    private String      mAdUnitId        = "";      // 広告ユニットID
    private InterstitialAd mInterstitialAd = null;  // InterstitialAdの実体
    private boolean     mBusy       = false;        // ロード中を判断するフラグ
    private boolean     mShow       = false;        // 広告を表示したかを判断するフラグ


    /**
     * コンストラクタ
     */
    public InterstitialAdUnit() {
    }

    /**
     * コンストラクタ
     * @param adUnitId 広告ユニットID
     * @param context コンテキスト
     * @param callback コールバック
     */
    public InterstitialAdUnit(final String adUnitId, final Context context, Callback callback) {
        mAdUnitId = adUnitId;
        mContext = context;
        mCallback = callback;
    }

    /**
     * インタースティシャル広告が表示中であればtrue
     * @return true/false
     */
    public boolean getShow() {
        return mShow;
    }

    //--------------------------------------------------------------------------------
    // プライベート関数

    /**
     * AdRequetのインスタンス化
     * @param personalizedAd trueの場合はパーソナライズされた広告を表示する（EUだけに有効なパラメータ）
     * @return AdRequet
     */
    private AdRequest getAdRequest(boolean personalizedAd) {
        AdRequest.Builder builder = new AdRequest.Builder();
        String[] names = mCallback.getTestDevices();
        for (String name : names) {
            builder.addTestDevice(name);
        }
        if (!personalizedAd) {
            Bundle extras = new Bundle();
            // When personalization is off, "npa" set to "1" asks the AdMob adapter for
            // non-personalized ads.
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    //--------------------------------------------------------------------------------

    /**
     * 広告をロードする
     */
    public void loadAd(boolean personalizedAd) {
        if (mBusy) {
            return;  // すでにロード中
        }
        if (mAdUnitId == null) {
            return;  // Adユニットの設定がない場合
        }
        // On the first load, or the first after a show, the ad is created, this listener attached
        // and the unit ID set before loading.
        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(mContext);
            mInterstitialAd.setAdListener(this);
            mInterstitialAd.setAdUnitId(mAdUnitId);
        } else {
            // A reused instance that already holds an ad is not reloaded, so a loaded ad waits for
            // showAd.
            if (mInterstitialAd.isLoaded() == true) {
                return;  // すでに広告がロード済みの場合
            }
        }
        mInterstitialAd.loadAd(getAdRequest(personalizedAd));
        // Cleared only by onAdLoaded or onAdFailedToLoad.
        mBusy = true;
    }

    /**
     * Adの表示
     * @return 実行時はtrue
     */
    public boolean showAd() {
        if (mInterstitialAd == null) {
            return false;    // Adが未実行
        }
        if (mInterstitialAd.isLoaded() == false) {
            return false;  // Adの読み込みが終わってない場合は処理しない
        }
        mInterstitialAd.show();
        // Dropping the shown instance makes isLoaded report false and makes the next loadAd build
        // a new ad.
        mInterstitialAd = null;
        mShow = true;
        // onAdShown is called right after show is issued, before any onAdClosed.
        mCallback.onAdShown(this);
        return true;
    }

    /**
     * 広告がロード済みかどうかの判断
     * @return falseの場合は未ロード
     */
    public boolean isLoaded() {
        if (mInterstitialAd == null) {
            return false;
        }
        return mInterstitialAd.isLoaded();
    }

    //--------------------------------------------------------------------------------

    @Override
    public void onAdLoaded() {
        mBusy = false;
        mCallback.onAdLoaded(this);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Clearing the flag on failure lets a later loadAd retry with the same instance.
        mBusy = false;
        mCallback.onAdFailedToLoad(this, errorCode);
    }

    @Override
    public void onAdClosed() {
        // Resets the flag set in showAd, so getShow is true only while a shown ad has not yet been
        // closed.
        mShow = false;
    }

}
