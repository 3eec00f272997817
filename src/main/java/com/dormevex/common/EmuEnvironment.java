/*
 * Static queries of the running platform. Each method answers on its own, either by comparing
 * Build.VERSION.SDK_INT with a version code or by asking the context's package manager for a
 * system feature. No state is kept between calls.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Platform checks.
 */
public class EmuEnvironment {
	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isKitkatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isExistTouchScreen(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}

	/**
	 * The ad service does not serve TVs (devices with the leanback feature).
	 */
	public static boolean isAdSupportedPlatform(Context context) {
		return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
	}
}
