/*
 * Stand-in for the Mobile Ads SDK (the ad service is not rebuilt here): only the members this
 * project calls. A request "loads" at once through the listener, posted on the main looper, and
 * fails with no network.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.ArrayList;
import java.util.List;

/** A plain placeholder native ad: a headline, a body, an icon and a button text. */
public class UnifiedNativeAd {
	public interface OnUnifiedNativeAdLoadedListener {
		void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
	}

	public VideoController getVideoController() {
		return new VideoController();
	}

	public List<NativeAd.Image> getImages() {
		return new ArrayList<NativeAd.Image>();
	}

	public NativeAd.Image getIcon() {
		return new NativeAd.Image();
	}

	public String getHeadline() {
		return "Ad";
	}

	public String getBody() {
		return "A placeholder native ad";
	}

	public String getCallToAction() {
		return "Open";
	}

	public String getAdvertiser() {
		return null;
	}
}
