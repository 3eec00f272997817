/*
 * Stand-in for the Mobile Ads SDK (the ad service is not rebuilt here): only the members this
 * project calls. A request "loads" at once through the listener, posted on the main looper, and
 * fails with no network.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/** Loads native ads: a plain placeholder ad. */
public class AdLoader {
	private final Builder mBuilder;

	private AdLoader(Builder builder) {
		mBuilder = builder;
	}

	public void loadAd(AdRequest request) {
		AdRequest.post(mBuilder.mContext, new Runnable() {
			@Override
			public void run() {
				mBuilder.mNativeListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd());
			}
		}, mBuilder.mAdListener);
	}

	public static class Builder {
		private final Context mContext;
		private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener mNativeListener = null;
		private AdListener mAdListener = null;

		public Builder(Context context, String adUnitId) {
			mContext = context;
		}

		public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
			mNativeListener = listener;
			return this;
		}

		public Builder withAdListener(AdListener listener) {
			mAdListener = listener;
			return this;
		}

		public Builder withNativeAdOptions(NativeAdOptions options) {
			return this;
		}

		public AdLoader build() {
			return new AdLoader(this);
		}
	}
}
