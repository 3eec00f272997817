/*
 * Tests for the settings screen driven through its list rows: the easy settings dialog, the layout
 * editor entries, the about and game controller screens, and the fullscreen option's hold on two
 * dependent checkboxes. click finds a preference's row by identity in the list adapter and clicks
 * it, so the screen's own click handling runs. Results are read back from the default shared
 * preferences and from activities built from the started intents.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmuPrefActivityTest {
	// clicks the row of the preference, as a user does
	static void click(EmuPrefActivity a, String key) {
		ListView list = a.getListView();
		// The key must be on the screen, since nothing bounds the walk over adapter rows.
		int i = 0;
		while (list.getAdapter().getItem(i) != a.findPreference(key)) i++;
		list.performItemClick(null, i, 0);
	}

	@Test
	public void easySettingsModesSetTheirValues() {
		// Row i of the easy settings dialog sets frame skip skip[i], pad animation on only for the
		// first two rows and vibrate length vibrate[i]; e.g. Power save gives -2, animation on and
		// 0.
		String[] name = {"High quality", "Power save", "Extreme power save"};
		String[] skip = {"-1", "-2", "-2"};
		String[] vibrate = {"2", "0", "0"};
		EmuPrefActivity a = Robolectric.setupActivity(EmuPrefActivity.class);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
		for (int i = 0; i < 3; i++) {
			click(a, "easy_settings");
			AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
			((ListView)shadowOf(dlg).getView()).performItemClick(null, i, 0);
			assertEquals(skip[i], p.getString("graphics_frame_skip", null));
			// The default passed is the opposite of the expected value, so a missing key fails.
			assertEquals(i < 2, p.getBoolean("input_vpad_animation", i == 2));
			assertEquals(vibrate[i], p.getString("input_vpad_vibrate_length", null));
			assertEquals("Settings changed to \"" + name[i] + "\".", ShadowToast.getTextOfLatestToast());
			// Choosing a mode also closes the dialog and toasts the mode's name.
			assertFalse(dlg.isShowing());
		}
	}

	@Test
	public void editLayoutEntriesOpenTheEditorInTheirOrientation() {
		// The first two keys open the editor locked to portrait and the last two to landscape,
		// each titled to match.
		String[] keys = {"input_edit_layout_portrait", "input_edit_layout_portrait2", "input_edit_layout_landscape", "input_edit_layout_landscape2"};
		EmuPrefActivity a = Robolectric.setupActivity(EmuPrefActivity.class);
		for (int i = 0; i < 4; i++) {
			click(a, keys[i]);
			Activity edit = Robolectric.buildActivity(EditLayoutActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
			assertEquals(i < 2 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, edit.getRequestedOrientation());
			assertEquals(i < 2 ? "Edit layout (portrait)" : "Edit layout (landscape)", edit.getTitle().toString());
		}
	}

	@Test
	public void aboutAndGamepadEntriesOpenTheirScreens() {
		EmuPrefActivity a = Robolectric.setupActivity(EmuPrefActivity.class);
		click(a, "about");
		assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(a, "input_gamepad_settings");
		Activity pads = Robolectric.buildActivity(GamePadDeviceActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// With no controller attached in the test, the screen's whole content view is a TextView
		// with this message.
		assertEquals("No game controller is connected.", ((TextView)shadowOf(pads).getContentView()).getText().toString());
	}

	@Test
	public void fullscreenOffUnchecksAndDisablesItsOptions() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// All three start on, committed before the screen opens so its two options begin checked
		// and enabled.
		p.edit().putBoolean("other_fullscreen", true).putBoolean("other_hide_navbar", true).putBoolean("other_clock_battery", true).commit();
		EmuPrefActivity a = Robolectric.setupActivity(EmuPrefActivity.class);
		CheckBoxPreference nav = (CheckBoxPreference)a.findPreference("other_hide_navbar");
		CheckBoxPreference clock = (CheckBoxPreference)a.findPreference("other_clock_battery");
		assertTrue(nav.isEnabled() && nav.isChecked() && clock.isEnabled() && clock.isChecked());
		click(a, "other_fullscreen");
		// Turning fullscreen off both unchecks and disables the two options; turning it back on
		// enables them again.
		assertFalse(nav.isEnabled() || nav.isChecked() || clock.isEnabled() || clock.isChecked());
		click(a, "other_fullscreen");
		assertTrue(nav.isEnabled() && clock.isEnabled());
		// stored off: the same rules when the screen opens
		p.edit().putBoolean("other_fullscreen", false).putBoolean("other_hide_navbar", true).commit();
		nav = (CheckBoxPreference)Robolectric.setupActivity(EmuPrefActivity.class).findPreference("other_hide_navbar");
		assertFalse(nav.isEnabled() || nav.isChecked());
	}
}
