/*
 * Persists a LayoutSettings to the private preferences file "layout", under keys prefixed by
 * orientation, so portrait and landscape layouts never overwrite each other. save writes every
 * field plus one flattened string per rect, then commits. load reads each key back, using the
 * settings' current value as the default. The rects array must be non-null and filled before
 * either call, and its length decides how many rect keys are written or read.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;

/**
 * Saves and loads the layout of one orientation, in a preferences file of its own.
 */
public class LayoutPreferences {
	private final static String PREFS_NAME = "layout";

	/**
	 * A plain holder whose field values also serve as the defaults load falls back to. rects
	 * starts as null, so the caller allocates it before save or load.
	 */
	public static class LayoutSettings {
		public int displayWidth = 0;
		public int displayHeight = 0;
		public int width = 0;
		public int height = 0;
		public int baseVPadSize = 0;
		public float screenScale = -1;
		public int screenAspectRatio = 0;
		public boolean vpadEnabled = true;
		public boolean quickSaveEnabled = true;
		public boolean quickLoadEnabled = true;
		public boolean fastForwardEnabled = true;
		public Rect[] rects = null;
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// each orientation has its own keys
	private static String getPrefix(boolean landscape) {
		return landscape ? "land_" : "port_";
	}

	public static void save(Context context, boolean landscape, LayoutSettings settings) {
		String p = getPrefix(landscape);
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putInt(p + "displayWidth", settings.displayWidth);
		editor.putInt(p + "displayHeight", settings.displayHeight);
		editor.putInt(p + "width", settings.width);
		editor.putInt(p + "height", settings.height);
		editor.putInt(p + "baseVPadSize", settings.baseVPadSize);
		editor.putFloat(p + "screenScale", settings.screenScale);
		editor.putInt(p + "screenAspectRatio", settings.screenAspectRatio);
		editor.putBoolean(p + "vpadEnabled", settings.vpadEnabled);
		editor.putBoolean(p + "quickSaveEnabled", settings.quickSaveEnabled);
		editor.putBoolean(p + "quickLoadEnabled", settings.quickLoadEnabled);
		editor.putBoolean(p + "fastForwardEnabled", settings.fastForwardEnabled);
		// Keys are rect0, rect1 and so on, by index. For example, in landscape rect 2 goes under
		// land_rect2 as Rect.flattenToString, such as "0 16 48 48".
		for (int i = 0; i < settings.rects.length; i++) {
			editor.putString(p + "rect" + i, settings.rects[i].flattenToString());
		}
		// commit writes synchronously, and its boolean result is ignored.
		editor.commit();
	}

	/**
	 * Fills |settings| with the saved layout. Saved rects are copied into the Rects already in
	 * settings.rects; values and rects that were never saved keep what settings holds.
	 */
	public static void load(Context context, boolean landscape, LayoutSettings settings) {
		String p = getPrefix(landscape);
		SharedPreferences prefs = getPrefs(context);
		settings.displayWidth = prefs.getInt(p + "displayWidth", settings.displayWidth);
		settings.displayHeight = prefs.getInt(p + "displayHeight", settings.displayHeight);
		settings.width = prefs.getInt(p + "width", settings.width);
		settings.height = prefs.getInt(p + "height", settings.height);
		settings.baseVPadSize = prefs.getInt(p + "baseVPadSize", settings.baseVPadSize);
		settings.screenScale = prefs.getFloat(p + "screenScale", settings.screenScale);
		settings.screenAspectRatio = prefs.getInt(p + "screenAspectRatio", settings.screenAspectRatio);
		settings.vpadEnabled = prefs.getBoolean(p + "vpadEnabled", settings.vpadEnabled);
		settings.quickSaveEnabled = prefs.getBoolean(p + "quickSaveEnabled", settings.quickSaveEnabled);
		settings.quickLoadEnabled = prefs.getBoolean(p + "quickLoadEnabled", settings.quickLoadEnabled);
		settings.fastForwardEnabled = prefs.getBoolean(p + "fastForwardEnabled", settings.fastForwardEnabled);
		for (int i = 0; i < settings.rects.length; i++) {
			String saved = prefs.getString(p + "rect" + i, null);
			if (saved != null) {
				// set copies the parsed values into the existing Rect, so any reference already
				// held to that Rect sees the loaded layout.
				settings.rects[i].set(Rect.unflattenFromString(saved));
			}
		}
	}
}
