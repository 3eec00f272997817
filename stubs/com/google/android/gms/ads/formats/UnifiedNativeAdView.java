/*
 * Stand-in for the Mobile Ads SDK (the ad service is not rebuilt here): only the members this
 * project calls. A request "loads" at once through the listener, posted on the main looper, and
 * fails with no network.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** The view that holds a native ad's asset views. */
public class UnifiedNativeAdView extends FrameLayout {
	private View mHeadlineView, mBodyView, mCallToActionView, mAdvertiserView;
	private UnifiedNativeAd mNativeAd = null;

	public UnifiedNativeAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMediaView(MediaView view) {
	}

	public void setImageView(ImageView view) {
	}

	public void setHeadlineView(View view) {
		mHeadlineView = view;
	}

	public View getHeadlineView() {
		return mHeadlineView;
	}

	public void setBodyView(View view) {
		mBodyView = view;
	}

	public View getBodyView() {
		return mBodyView;
	}

	public void setCallToActionView(View view) {
		mCallToActionView = view;
	}

	public View getCallToActionView() {
		return mCallToActionView;
	}

	public void setAdvertiserView(View view) {
		mAdvertiserView = view;
	}

	public View getAdvertiserView() {
		return mAdvertiserView;
	}

	public void setNativeAd(UnifiedNativeAd ad) {
		mNativeAd = ad;
	}
}
