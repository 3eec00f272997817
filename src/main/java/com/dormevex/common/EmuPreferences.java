package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed reads and defaults of the default shared preferences. The key is the value of the given
 * string resource. Ints and floats are kept as strings, as ListPreference writes them.
 */
public class EmuPreferences {
	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolean(Context context, int keyResId, boolean defValue) {
		try {
			return getPrefs(context).getBoolean(context.getString(keyResId), defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	/** A missing value or one that does not parse reads as the default. */
	public static int getInt(Context context, int keyResId, int defValue) {
		try {
			return Integer.parseInt(getPrefs(context).getString(context.getString(keyResId), "" + defValue).trim());
		} catch (RuntimeException e) {
			return defValue;
		}
	}

	public static float getFloat(Context context, int keyResId, float defValue) {
		try {
			return Float.parseFloat(getPrefs(context).getString(context.getString(keyResId), "" + defValue).trim());
		} catch (RuntimeException e) {
			return defValue;
		}
	}

	/** The setDef calls write only a key that is missing. */
	public static void setDefBoolean(Context context, int keyResId, boolean value) {
		final String key = context.getString(keyResId);
		if (!getPrefs(context).contains(key)) {
			getPrefs(context).edit().putBoolean(key, value).commit();
		}
	}

	public static void setDefInt(Context context, int keyResId, int value) {
		setDefString(context, keyResId, "" + value);
	}

	/** A whole number is written without a fraction, as the list preferences' values are. */
	public static void setDefFloat(Context context, int keyResId, float value) {
		setDefString(context, keyResId, (value == (int) value) ? "" + (int) value : "" + value);
	}

	private static void setDefString(Context context, int keyResId, String value) {
		final String key = context.getString(keyResId);
		if (!getPrefs(context).contains(key)) {
			getPrefs(context).edit().putString(key, value).commit();
		}
	}
}
