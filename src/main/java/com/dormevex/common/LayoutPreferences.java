package com.dormevex.common;

import android.content.Context;
import android.graphics.Rect;

/**
 * SKELETON: saves and loads one orientation's layout.
 */
public class LayoutPreferences {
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

	public static void save(Context context, boolean landscape, LayoutSettings settings) {
	}

	public static void load(Context context, boolean landscape, LayoutSettings settings) {
	}
}
