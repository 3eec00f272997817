/*
 * Stand-in for the Mobile Ads SDK (the ad service is not rebuilt here): only the members this
 * project calls. A request "loads" at once through the listener, posted on the main looper, and
 * fails with no network.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context, String appId) {
	}
}
