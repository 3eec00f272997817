/*
 * Robolectric tests of DefaultLayout's geometry. They cover the default item rects, the game frame
 * size, the combo rect between two buttons, trimming and clamping a rect to the view, and moving
 * rects when the view's width or height changes. Every expectation is an exact pixel rect.
 */
package com.dormevex.common;

import static org.junit.Assert.*;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultLayoutTest {
	private final DefaultLayout mLayout = new DefaultLayout();

	@Test
	public void flagsEmptyTheirItems() {
		Rect[] rects = new Rect[16];
		mLayout.getDefaultLayout(rects, 320, 470, 1, -1, 0, 0, 2);
		for (int i : new int[] {3, 4, 13, 14, 15}) {
			assertTrue(rects[i].isEmpty());
		}
		assertFalse(rects[1].isEmpty());
	}

	@Test
	public void gameFrameSizeFollowsScaleAspectAndPad() {
		// In a 320 by 470 view the frame fills the width at 320 by 280, and scale 1 gives 256 by
		// 224.
		assertEquals(new Rect(0, 0, 320, 280), mLayout.getGameFrameSize(320, 470, -1, 0, 0));
		assertEquals(new Rect(0, 0, 256, 224), mLayout.getGameFrameSize(320, 470, 1, 0, 0));
		assertEquals(new Rect(0, 0, 320, 280), mLayout.getGameFrameSize(320, 470, 3, 0, 0));
		assertEquals(new Rect(0, 0, 320, 320), mLayout.getGameFrameSize(320, 470, -1, 1, 0));
		assertEquals(new Rect(0, 0, 320, 240), mLayout.getGameFrameSize(320, 470, -1, 2, 0));
		assertEquals(new Rect(0, 0, 298, 224), mLayout.getGameFrameSize(320, 470, 1, 0, 2));
		assertEquals(new Rect(0, 0, 224, 196), mLayout.getGameFrameSize(470, 320, -1, 0, 0));
	}

	@Test
	public void comboSitsBetweenButtons() {
		Rect out = new Rect();
		// The two 40-wide rects meet at (80, 80), and the result is a 20 by 20 rect centred there.
		// An empty first rect gives an empty result.
		mLayout.getCustomABYB(new Rect(80, 40, 120, 80), new Rect(40, 80, 80, 120), out);
		assertEquals(new Rect(70, 70, 90, 90), out);
		mLayout.getCustomABYB(new Rect(), new Rect(40, 80, 80, 120), out);
		assertTrue(out.isEmpty());
	}

	@Test
	public void trimAndReviseRect() {
		Rect r = new Rect(3, 13, 45, 50);
		mLayout.trim(r, 8, 9);
		assertEquals(new Rect(3, 13, 45, 50), r);
		// With 9 the rect stays as it is. With 0 each edge rounds to the nearest multiple of 8, so
		// 13 becomes 16 and 45 becomes 48.
		mLayout.trim(r, 8, 0);
		assertEquals(new Rect(0, 16, 48, 48), r);
		r.offsetTo(300, 460);
		// reviseRect keeps the 48 by 32 size and shifts the rect back inside the 320 by 470 view.
		mLayout.reviseRect(320, 470, r);
		assertEquals(new Rect(272, 438, 320, 470), r);
		r.offsetTo(-10, -5);
		mLayout.reviseRect(320, 470, r);
		assertEquals(new Rect(0, 0, 48, 32), r);
	}

	@Test
	public void reviseFollowsSizeChangeByThirds() {
		Rect[] rects = new Rect[9];
		for (int i = 0; i < 9; i++) {
			rects[i] = new Rect(280, 0, 320, 40);
		}
		rects[0].offsetTo(0, 0);
		rects[1].offsetTo(140, 0);
		mLayout.reviseWidth(360, 320, 8, rects);
		assertArrayEquals(new int[] {0, 160, 320, 280},
				new int[] {rects[0].left, rects[1].left, rects[2].left, rects[8].left});
		mLayout.reviseWidth(400, 0, 8, rects);
		assertEquals(320, rects[2].left);
		mLayout.reviseHeight(100, 40, 8, rects);
		assertEquals(new Rect(0, 30, 40, 70), rects[0]);
	}
}
