/*
 * Wraps one AdMob AdView so it can be loaded, paused, resumed, destroyed, and shown or hidden
 * through its surrounding AdFrameLayout. loadAd builds a request from the callback's test devices
 * and the personalization choice. The AdView reports back through the AdListener overrides, which
 * clear the busy flag and forward the result to Callback. mBusy and mShow together keep at most
 * one request pending and stop further requests after a successful load. An instance made with the
 * no-argument constructor, or with a null AdView, ignores every call.
 */
package com.dormevex.ads;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BannerAdUnit extends AdListener {

    /**
     * Implemented by the owner; getTestDevices is read on every request and must return a non-null
     * array, since getAdRequest iterates it directly.
     */
    public interface Callback {
        String[] getTestDevices();
        void onAdLoaded(final BannerAdUnit sender);
        void onAdFailedToLoad(final BannerAdUnit sender, int errorCode);
    }

    private Callback    mCallback   = null;         // Callback interface

    private AdView      mAdView     = null;         // AdViewの実体
    private AdFrameLayout mAdFrame  = null;         // abViewを描画するViewFrame

    private boolean     mShow       = false;        // Adが表示されたか
    private boolean     mBusy       = false;        // 広告要求中か

    /**
     * コンストラクタ
     */
    public BannerAdUnit() {
    }

    /**
     * コンストラクタ
     * @param adView AdViewの実体
     * @param AdFrame AdViewのレイアウト
     * @param callback コールバック
     */
    public BannerAdUnit(final AdView adView, final AdFrameLayout AdFrame, Callback callback) {
        mAdView = adView;
        mAdFrame = AdFrame;
        mCallback = callback;
        if (mAdView == null) {
            return;
        }
        // Registering this object is what routes the AdView's load results into onAdLoaded and
        // onAdFailedToLoad below.
        mAdView.setAdListener(this);
    }

    /**
     * BannerAdが表示された場合はtrueを返す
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
        // When personalization is off, the "npa" extra set to "1" is attached for the AdMob
        // adapter so the request asks for non-personalized ads.
        if (!personalizedAd) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    //--------------------------------------------------------------------------------

    @Override
    public void onAdLoaded() {
        mBusy = false;
        // mShow is never cleared, so after one successful load, loadAd returns early for the life
        // of this object.
        mShow = true;
        mCallback.onAdLoaded(this);
    }
    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Only mBusy is reset on failure, so a later loadAd may retry.
        mBusy = false;
        mCallback.onAdFailedToLoad(this, errorCode);
    }

    //--------------------------------------------------------------------------------

    /**
     * AdViewに広告をロードする
     */
    public void loadAd(boolean personalizedAd) {
        // Checks run in order: no view, a request already pending, or an ad already loaded each
        // make the call a no-op.
        if (mAdView == null) {
            return;  // AdView自体が無い場合は処理しない
        }
        if (mBusy) {
            return;  // 広告要求中
        }
        if (mShow) {
            return;  // すでに広告ロード済み
        }
        mAdView.loadAd(getAdRequest(personalizedAd));
        // Set after the request is issued; cleared only by the two listener callbacks.
        mBusy = true;
    }

    /**
     * 広告を一時停止する
     */
    public void pause() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * 広告を再開する
     */
    public void resume() {
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * 広告を破棄する
     */
    public void destroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    /**
     * Adを表示するViewの表示状態を設定する。
     * @param state Viewの表示状態
     */
    public void setVisibility(int state) {
        if (mAdFrame != null) {
            mAdFrame.setVisibility(state);
        }
    }

}
