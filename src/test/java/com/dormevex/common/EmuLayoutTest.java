/*
 * Tests for EmuLayout's item rects. The helper builds a fresh layout for a view size, with
 * restriction on or off, so a layout saved by one call is read by the next. Checks cover fitting
 * the view, saving per orientation, restoring defaults, restricted quick items and rescaling to a
 * larger display.
 */
package com.dormevex.common;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Rect;

import com.dormevex.johnsneslite.EmuDef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmuLayoutTest {
	private Activity mActivity;

	private EmuLayout layout(int width, int height, boolean restricted) {
		if (mActivity == null) {
			// Built once per test and reused for every layout the test makes.
			mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		}
		EmuLayout layout = new EmuLayout(mActivity, EmuDef.LAYOUT_FLAGS);
		layout.init(1f);
		layout.setRestrictionEnabled(restricted);
		layout.updateLayout(mActivity, width, height);
		return layout;
	}

	@Test
	public void firstLayoutFitsViewAndKeepsGameClearOfPadInLandscape() {
		// 320 by 470 is portrait and 470 by 320 landscape; only in landscape must the listed items
		// stay clear of item 9's game rect.
		for (int[] size : new int[][] {{320, 470}, {470, 320}}) {
			EmuLayout layout = layout(size[0], size[1], false);
			Rect game = layout.getItemRect(9);
			for (int i = 0; i < 16; i++) {
				Rect r = layout.getItemRect(i);
				assertTrue(i + " " + r, r.width() > 0 && new Rect(0, 0, size[0], size[1]).contains(r));
				// the pad's buttons sit at the sides; Select and Start at the bottom centre
				if (layout.isLandscape() && (i <= 4 || i == 7 || i >= 13)) {
					assertFalse(i + " " + r, Rect.intersects(game, r));
				}
			}
		}
	}

	@Test
	public void movedItemComesBackInSameOrientationOnly() {
		EmuLayout layout = layout(320, 470, false);
		// The rect returned is the layout's own, so moving it in place is what saveLayout stores.
		layout.getItemRect(0).offsetTo(64, 200);
		layout.saveLayout(mActivity);
		// Item 0 keeps its 112-pixel size at the new spot (64 + 112 = 176), while the landscape
		// layout still has its default rect at (0, 208).
		assertEquals(new Rect(64, 200, 176, 312), layout(320, 470, false).getItemRect(0));
		assertEquals(new Rect(0, 208, 112, 320), layout(470, 320, false).getItemRect(0));
	}

	@Test
	public void restoreDefaultBringsDefaultsAndPadSize() {
		EmuLayout layout = layout(320, 470, false);
		layout.getItemRect(0).offsetTo(64, 200);
		layout.setVPadEnabled(false);
		// Pad size 1 makes item 0 136 pixels square near the bottom, replacing the moved 112-pixel
		// rect, and turns the pad back on.
		layout.restoreDefault(mActivity, 1);
		assertEquals(1, layout.getVPadSize());
		assertTrue(layout.isVpadEnabled());
		assertEquals(new Rect(0, 328, 136, 464), layout.getItemRect(0));
	}

	@Test
	public void restrictionTurnsQuickItemsOff() {
		// A layout is saved first so the restricted one loads a stored layout; restriction still
		// reports quick save, quick load and fast forward off.
		layout(320, 470, false).saveLayout(mActivity);
		EmuLayout layout = layout(320, 470, true);
		assertFalse(layout.isQuickSaveEnabled() || layout.isQuickLoadEnabled() || layout.isFastForwardEnabled());
	}

	@Test
	public void layoutOfAnotherDisplayIsRescaled() {
		EmuLayout saved = layout(320, 470, false);
		saved.saveLayout(mActivity);
		Rect select = new Rect(saved.getItemRect(5));
		// Doubling both the display's dp size and the view size scales the saved layout by two, so
		// item 0 goes from 112 to 224 pixels wide.
		RuntimeEnvironment.setQualifiers("w640dp-h940dp");
		EmuLayout layout = layout(640, 940, false);
		assertEquals(224, layout.getItemRect(0).width());
		// moved once, by the scale alone
		assertEquals(new Rect(select.left * 2, select.top * 2, select.right * 2, select.bottom * 2), layout.getItemRect(5));
	}
}
