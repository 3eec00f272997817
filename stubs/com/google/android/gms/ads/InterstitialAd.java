/*
 * Stand-in for the Mobile Ads SDK (the ad service is not rebuilt here): only the members this
 * project calls. A request "loads" at once through the listener, posted on the main looper, and
 * fails with no network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** An interstitial: loads like a banner; show() opens it and it closes again at once. */
public class InterstitialAd {
	private final Context mContext;
	private AdListener mListener = null;
	private boolean mLoaded = false;

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		AdRequest.post(mContext, new Runnable() {
			@Override
			public void run() {
				mLoaded = true;
				mListener.onAdLoaded();
			}
		}, mListener);
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void show() {
		if (!mLoaded) {
			return;
		}
		mLoaded = false;
		mListener.onAdOpened();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mListener.onAdClosed();
			}
		});
	}
}
