/*
 * Stand-in for the Mobile Ads SDK (the ad service is not rebuilt here): only the members this
 * project calls. A request "loads" at once through the listener, posted on the main looper, and
 * fails with no network.
 */
package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class NativeAd {
	/** The placeholder's image: one solid colour. */
	public static class Image {
		public Drawable getDrawable() {
			return new ColorDrawable(Color.rgb(255, 236, 160));
		}
	}
}
