package com.dormevex.common;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Thumbnail helpers.
 */
public class BitmapUtil {
	/**
	 * Returns a new bitmap, never the source itself, holding the source cut to the bounds of its
	 * non-transparent pixels (the whole of it when nothing is transparent or nothing is left).
	 */
	public static Bitmap getCroppedBitmap(Bitmap src) {
		final int width = src.getWidth();
		final int height = src.getHeight();
		final int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		int left = width, top = height, right = -1, bottom = -1;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (Color.alpha(pixels[y * width + x]) != 0) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		if (right < 0) {
			left = top = 0;
			right = width - 1;
			bottom = height - 1;
		}
		final Bitmap cropped = Bitmap.createBitmap(right - left + 1, bottom - top + 1, Bitmap.Config.ARGB_8888);
		cropped.setPixels(pixels, top * width + left, width, 0, 0, cropped.getWidth(), cropped.getHeight());
		return cropped;
	}

	/** A small solid thumbnail for empty slots. */
	public static Bitmap createBlankBitmap() {
		final Bitmap bitmap = Bitmap.createBitmap(64, 56, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.DKGRAY);
		return bitmap;
	}
}
