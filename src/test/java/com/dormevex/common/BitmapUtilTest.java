/*
 * Checks that getCroppedBitmap trims a transparent bitmap to the box around its visible pixels.
 * With pixels at (2, 1) and (5, 3), the crop is 4 by 3, with them at opposite corners. A fully
 * opaque source still yields a new, full-size bitmap.
 */
package com.dormevex.common;

import static com.dormevex.common.BitmapUtil.getCroppedBitmap;
import static org.junit.Assert.*;

import android.graphics.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {
	@Test
	public void cropsToOpaqueBounds() {
		Bitmap src = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		src.setPixel(2, 1, Color.RED);
		src.setPixel(5, 3, Color.BLUE);
		Bitmap crop = getCroppedBitmap(src);
		assertEquals(4, crop.getWidth());
		assertEquals(3, crop.getHeight());
		assertEquals(Color.RED, crop.getPixel(0, 0));
		assertEquals(Color.BLUE, crop.getPixel(3, 2));
		src.eraseColor(Color.GREEN);
		crop = getCroppedBitmap(src);
		assertNotSame(src, crop);
		assertEquals(Color.GREEN, crop.getPixel(7, 5));
	}
}
