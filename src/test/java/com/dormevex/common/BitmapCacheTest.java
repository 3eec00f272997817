/*
 * Writes an 8 by 6 PNG with one red pixel to the app's files folder. The test checks that
 * BitmapCache returns a cropped copy 1 pixel wide, returns the same object on a second read, gives
 * null for a missing file, and forgets the path after clear.
 */
package com.dormevex.common;

import static org.junit.Assert.*;

import android.graphics.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {
	@Test
	public void cachesCroppedCopy() throws IOException {
		String path = RuntimeEnvironment.getApplication().getFilesDir() + "/t.png";
		Bitmap src = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		src.setPixel(2, 1, Color.RED);
		src.compress(Bitmap.CompressFormat.PNG, 0, new FileOutputStream(path));
		BitmapCache cache = new BitmapCache();
		Bitmap bitmap = cache.getBitmap(path);
		assertEquals(1, bitmap.getWidth());
		assertSame(bitmap, cache.getBitmap(path));
		assertNull(cache.getBitmap(path + "x"));
		cache.clear();
		assertFalse(cache.isCached(path));
	}
}
