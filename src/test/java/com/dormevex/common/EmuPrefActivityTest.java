package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johnsneslite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmuPrefActivityTest {
	private EmuPrefActivity open() {
		return Robolectric.setupActivity(EmuPrefActivity.class);
	}

	/** Clicks the settings row of the preference with the given key, as a user does. */
	private void click(EmuPrefActivity a, int key) {
		ListView list = a.getListView();
		Object pref = a.findPreference(a.getString(key));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) {
				list.performItemClick(null, i, 0);
				return;
			}
		}
		fail("no row " + a.getString(key));
	}

	@Test
	public void easySettingsModesSetTheirValues() {
		String[] name = {"High quality", "Power save", "Extreme power save"};
		String[] skip = {"-1", "-2", "-2"};
		boolean[] anim = {true, true, false};
		String[] vibrate = {"2", "0", "0"};
		EmuPrefActivity a = open();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
		for (int i = 0; i < 3; i++) {
			click(a, R.string.pref_key_easy_settings);
			AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
			((ListView)shadowOf(dlg).getView()).performItemClick(null, i, 0);
			assertEquals(skip[i], p.getString("graphics_frame_skip", null));
			assertEquals(anim[i], p.getBoolean("input_vpad_animation", !anim[i]));
			assertEquals(vibrate[i], p.getString("input_vpad_vibrate_length", null));
			assertEquals("Settings changed to \"" + name[i] + "\".", ShadowToast.getTextOfLatestToast());
			assertFalse(dlg.isShowing());
		}
	}

	@Test
	public void editLayoutEntriesOpenTheEditorInTheirOrientation() {
		int[] keys = {R.string.pref_key_input_edit_layout_portrait, R.string.pref_key_input_edit_layout_portrait2,
				R.string.pref_key_input_edit_layout_landscape, R.string.pref_key_input_edit_layout_landscape2};
		EmuPrefActivity a = open();
		for (int i = 0; i < 4; i++) {
			click(a, keys[i]);
			Intent intent = shadowOf(a).getNextStartedActivity();
			Activity edit = Robolectric.buildActivity(EditLayoutActivity.class, intent).setup().get();
			boolean portrait = i < 2;
			assertEquals(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, edit.getRequestedOrientation());
			assertEquals(portrait ? "Edit layout (portrait)" : "Edit layout (landscape)", edit.getTitle().toString());
		}
	}

	@Test
	public void aboutAndGamepadEntriesOpenTheirScreens() {
		EmuPrefActivity a = open();
		click(a, R.string.pref_key_about);
		assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(a, R.string.pref_key_input_gamepad_settings);
		Activity pads = Robolectric.buildActivity(GamePadDeviceActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		TextView msg = (TextView)((ViewGroup)pads.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("No game controller is connected.", msg.getText().toString());
	}

	@Test
	public void fullscreenOffUnchecksAndDisablesItsOptions() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		p.edit().putBoolean("other_fullscreen", true).putBoolean("other_hide_navbar", true).putBoolean("other_clock_battery", true).commit();
		EmuPrefActivity a = open();
		CheckBoxPreference nav = (CheckBoxPreference)a.findPreference("other_hide_navbar");
		CheckBoxPreference clock = (CheckBoxPreference)a.findPreference("other_clock_battery");
		assertTrue(nav.isEnabled() && nav.isChecked() && clock.isEnabled() && clock.isChecked());
		click(a, R.string.pref_key_other_fullscreen);
		assertFalse(nav.isEnabled() || nav.isChecked() || clock.isEnabled() || clock.isChecked());
		click(a, R.string.pref_key_other_fullscreen);
		assertTrue(nav.isEnabled() && clock.isEnabled());

		// stored off: the same rules when the screen opens
		p.edit().putBoolean("other_fullscreen", false).putBoolean("other_hide_navbar", true).commit();
		a = open();
		nav = (CheckBoxPreference)a.findPreference("other_hide_navbar");
		assertFalse(nav.isEnabled() || nav.isChecked());
	}
}
