/*
 * Robolectric tests that drive the layout editor with synthetic touches and menu clicks, then open
 * the emulator screen and compare where its items end up. item draws the emulator view offscreen
 * so its layout is computed before an item's rect is read. edit starts the editor with an
 * orientation passed as the "Orientation" extra, and drag sends a down, move and up from a rect's
 * centre. The tests rely on what the editor's Save writes to preferences being read by the next
 * MainActivity set up in the same test.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.dormevex.johnsneslite.MainActivity;
import com.dormevex.johnsneslite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class EditLayoutActivityTest {
	// item i of the emulator screen, laid out as it draws
	static Rect item(EmuActivity m, int i) {
		// The draw is done only for its side effect on mLayout; the bitmap is thrown away.
		m.mView.draw(new Canvas(Bitmap.createBitmap(m.mView.getWidth(), m.mView.getHeight(), Bitmap.Config.ARGB_8888)));
		// Copying the rect means later draws or edits of the live layout cannot change the value a
		// test compares against.
		return new Rect(m.mLayout.getItemRect(i));
	}

	static EditLayoutActivity edit(int orientation) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EditLayoutActivity.class).putExtra("Orientation", orientation);
		return Robolectric.buildActivity(EditLayoutActivity.class, i).setup().get();
	}

	/**
	 * All three events carry downTime and eventTime 0 and go to the content view, so the editor
	 * sees one gesture that grabs the item under the rect's centre and ends dx, dy away; e.g. dx
	 * -48, dy -96 takes a centre at (100, 400) to (52, 304).
	 */
	static void drag(EditLayoutActivity e, Rect r, int dx, int dy) {
		View v = shadowOf(e).getContentView();
		int x = r.centerX(), y = r.centerY();
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	@Test
	public void emulatorMenuOpensSettingsAndShowsTheMovedItemOnReturn() {
		MainActivity m = Robolectric.setupActivity(MainActivity.class);
		Rect a = item(m, 1);
		// Consuming this request first makes the next read return the one started by the settings
		// menu entry.
		shadowOf(m).getNextStartedActivityForResult(); // the ROM picker
		shadowOf(m).clickMenuItem(R.id.menu_main_settings);
		IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(EmuPrefActivity.class.getName(), r.intent.getComponent().getClassName());
		// Settings is started with request code 2, and receiveResult below hands the same intent
		// back so MainActivity handles it as that request.
		assertEquals(2, r.requestCode);

		EditLayoutActivity e = edit(1);
		drag(e, a, -48, -96);
		shadowOf(e).clickMenuItem(R.id.menu_edit_save);
		assertTrue(e.isFinishing());
		// The result reaches the same MainActivity, not a new one, and its item 1 must now sit
		// exactly the drag offset away from where it was.
		shadowOf(m).receiveResult(r.intent, 0, null);
		a.offset(-48, -96);
		assertEquals(a, item(m, 1));
	}

	@Test
	public void defaultAndPadSizeRestoreTheLayoutAndMenuHidesItems() {
		Rect pad = item(Robolectric.setupActivity(MainActivity.class), 0);
		EditLayoutActivity e = edit(1);
		// The drag and the pad toggle are both undone by Default, so after Save the pad is back at
		// the rect recorded from a fresh emulator screen and is enabled.
		drag(e, pad, 48, -96);
		shadowOf(e).clickMenuItem(R.id.menu_edit_vpad);
		shadowOf(e).clickMenuItem(R.id.menu_edit_default);
		shadowOf(e).clickMenuItem(R.id.menu_edit_save);
		MainActivity m = Robolectric.setupActivity(MainActivity.class);
		assertEquals(pad, item(m, 0));
		assertTrue(m.mLayout.isItemEnabled(0));

		e = edit(1);
		shadowOf(e).clickMenuItem(R.id.menu_edit_pad_size);
		// Row 2 of the pad size dialog is the choice the assert below finds stored as the string
		// "2" under the portrait size key.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2);
		// Clicking these four toggles leaves items 0, 10, 11 and 12 disabled, as the loop at the
		// end checks.
		for (int id : new int[] {R.id.menu_edit_vpad, R.id.menu_edit_quick_save, R.id.menu_edit_quick_load, R.id.menu_edit_fastforward}) {
			shadowOf(e).clickMenuItem(id);
		}
		shadowOf(e).clickMenuItem(R.id.menu_edit_save);
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(e).getString("input_vpad_size_portrait", null));
		m = Robolectric.setupActivity(MainActivity.class);
		// A larger pad size makes item 0 wider than the default pad recorded at the start of the
		// test.
		assertTrue(item(m, 0).width() > pad.width());
		for (int i : new int[] {0, 10, 11, 12}) {
			assertFalse(m.mLayout.isItemEnabled(i));
		}
	}

	// Default, then Pad size: each item on the emulator screen after Save is where the editor showed it
	static void savedAsShown(int orientation) throws Exception {
		// size -1 means the Default menu entry; 2 picks row 2 of the pad size dialog.
		for (int size : new int[] {-1, 2}) {
			EditLayoutActivity e = edit(orientation);
			if (size < 0) {
				shadowOf(e).clickMenuItem(R.id.menu_edit_default);
			} else {
				shadowOf(e).clickMenuItem(R.id.menu_edit_pad_size);
				shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(size);
			}
			// mLayout is private to the editor, so reflection reads the EmuLayout it draws, to
			// capture rects exactly as shown before saving.
			Field field = EditLayoutActivity.class.getDeclaredField("mLayout");
			field.setAccessible(true);
			EmuLayout shown = (EmuLayout) field.get(e);
			// All 16 item indexes, 0 to 15, are compared; each rect is copied before Save so the
			// check is against what the editor showed.
			Rect[] rects = new Rect[16];
			for (int i = 0; i < 16; i++) {
				rects[i] = new Rect(shown.getItemRect(i));
			}
			shadowOf(e).clickMenuItem(R.id.menu_edit_save);
			MainActivity m = Robolectric.setupActivity(MainActivity.class);
			for (int i = 0; i < 16; i++) {
				assertEquals("item " + i, rects[i], item(m, i));
			}
		}
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void defaultAndPadSizeAreSavedAsShownInPortrait() throws Exception {
		// Orientation 1 is portrait, as the portrait pad size key read in the other test shows;
		// the qualifier gives the view a portrait shape to match.
		savedAsShown(1);
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void defaultAndPadSizeAreSavedAsShownInLandscape() throws Exception {
		savedAsShown(0);
	}
}
