package com.dormevex.common;

import android.graphics.Rect;

/**
 * SKELETON: base of EmuLayout, default rects and rect arithmetic.
 */
public class DefaultLayout {
	protected boolean flagOn(int flags, int bit) {
		return (flags & bit) != 0;
	}

	protected void getDefaultLayout(Rect[] rects, int width, int height, float density, float frameScale,
			int aspectRatio, int vpadSize, int layoutFlags) {
		for (int i = 0; i < rects.length; i++) {
			if (rects[i] == null) {
				rects[i] = new Rect();
			}
		}
	}

	protected Rect getGameFrameSize(int width, int height, float frameScale, int aspectRatio, int layoutFlags) {
		return new Rect(0, 0, width, height);
	}

	protected Rect getItemDefaultSize(int index, int vpadSize, float density, int layoutFlags) {
		return new Rect();
	}

	protected void getCustomABYB(Rect first, Rect second, Rect out) {
	}

	protected void trim(Rect rect, int unit, int index) {
	}

	protected void reviseRect(int width, int height, Rect rect) {
	}

	protected void reviseWidth(int size, int savedSize, int unit, Rect[] rects) {
	}

	protected void reviseHeight(int size, int savedSize, int unit, Rect[] rects) {
	}
}
