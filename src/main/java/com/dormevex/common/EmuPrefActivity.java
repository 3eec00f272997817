/*
 * Builds the settings screen from the pref XML resource and wires certain entries to other screens
 * or dialogs. The gamepad and about entries open their activities through attached intents, and
 * each orientation has two edit-layout entries that start EditLayoutActivity with an orientation
 * extra. The fullscreen checkbox controls the hide-navbar and clock/battery checkboxes, both when
 * its value changes and once at creation, and hide-navbar stays unchecked and disabled before
 * KitKat. The easy-settings entry opens a list dialog whose three presets write frame skip, vpad
 * animation and vibrate length into their preferences.
 */
package com.dormevex.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dormevex.johnsneslite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * shared preference Activity
 *
 */
public class EmuPrefActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
		
		// Attaching an intent makes the framework start the activity when the entry is tapped, so
		// no click listener is needed here.
		findPreference(getString(R.string.pref_key_input_gamepad_settings)).setIntent(new Intent(this, GamePadDeviceActivity.class));
		
		findPreference(getString(R.string.pref_key_about)).setIntent(new Intent(this, AboutActivity.class));
		
		findPreference(getString(R.string.pref_key_easy_settings)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showEasySetupDialog();
				return true;
			}
		});
		
		// One listener instance is shared by both portrait keys, and likewise below for landscape,
		// so both entries open the same editor.
		final Preference.OnPreferenceClickListener editLayoutPortraitListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// 1: portrait
				showEditLayoutActivity(1);
				return true;
			}
		};
		findPreference(getString(R.string.pref_key_input_edit_layout_portrait)).setOnPreferenceClickListener(editLayoutPortraitListener);
		findPreference(getString(R.string.pref_key_input_edit_layout_portrait2)).setOnPreferenceClickListener(editLayoutPortraitListener);

		final Preference.OnPreferenceClickListener editLayoutLandscapeListener = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// 0: landscape
				showEditLayoutActivity(0);
				return true;
			}
		};
		findPreference(getString(R.string.pref_key_input_edit_layout_landscape)).setOnPreferenceClickListener(editLayoutLandscapeListener);
		findPreference(getString(R.string.pref_key_input_edit_layout_landscape2)).setOnPreferenceClickListener(editLayoutLandscapeListener);
		
		final CheckBoxPreference fullscreenPref = (CheckBoxPreference)findPreference(getString(R.string.pref_key_other_fullscreen));
		final CheckBoxPreference hideNavBarPref = (CheckBoxPreference)findPreference(getString(R.string.pref_key_other_hide_navbar));
		final CheckBoxPreference clockBatteryPref = (CheckBoxPreference)findPreference(getString(R.string.pref_key_other_clock_battery));
		fullscreenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object obj) {
				// obj is the proposed new value, parsed through toString. Turning fullscreen off
				// unchecks and disables both dependents. Turning it on only re-enables them and
				// leaves them unchecked.
				boolean fullscreen = Boolean.valueOf(obj.toString());
				if (fullscreen){
					hideNavBarPref.setEnabled(true);
					clockBatteryPref.setEnabled(true);
				} else {
					hideNavBarPref.setEnabled(false);
					hideNavBarPref.setChecked(false);
					clockBatteryPref.setEnabled(false);
					clockBatteryPref.setChecked(false);
				}
				// This check runs after the fullscreen branch, so before KitKat it overrides the
				// re-enable of hide-navbar. Returning true accepts the change.
				if (!EmuEnvironment.isKitkatOrLater()) {
					hideNavBarPref.setChecked(false);
					hideNavBarPref.setEnabled(false);
				}
				return true;
			}
		});
		// The change listener fires only on later changes, so the same rules are applied here to
		// the state read at creation.
		if (!fullscreenPref.isChecked()) {
			hideNavBarPref.setChecked(false);
			hideNavBarPref.setEnabled(false);
			clockBatteryPref.setChecked(false);
			clockBatteryPref.setEnabled(false);
		}
		if (!EmuEnvironment.isKitkatOrLater()) {
			hideNavBarPref.setChecked(false);
			hideNavBarPref.setEnabled(false);
		}
	}

	private void showEditLayoutActivity(int orientation) {
		Intent intent = new Intent(this, EditLayoutActivity.class);
		// The listeners above pass 1 for portrait and 0 for landscape.
		intent.putExtra("Orientation", orientation);

		startActivity(intent);
	}

	private void showEasySetupDialog() {
		final ListView listView = new ListView(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(listView);
		builder.setTitle(R.string.title_easy_settings);
		builder.setNegativeButton(R.string.button_cancel, null);
		// show() returns the dialog, which the item click handler needs in order to dismiss it.
		// The list's adapter is attached after the dialog is already showing.
		final AlertDialog dlg = builder.show();

		List<Map<String, ?>> data = new ArrayList<Map<String, ?>>();

		// These arrays are parallel: index i in each describes preset i, and the clicked row's
		// position indexes them directly. For example, tapping the second row sets frame skip to
		// "-2", animation on and vibrate length "0".
		final int[] itemName = {
				R.string.easy_settings_mode_name_high_quality,
				R.string.easy_settings_mode_name_powersave,
				R.string.easy_settings_mode_name_extreme_powersave,
		};
		int[] itemSummary = {
				R.string.easy_settings_mode_sammary_high_quality,
				R.string.easy_settings_mode_sammary_powersave,
				R.string.easy_settings_mode_sammary_extreme_powersave,
		};
		final int[] itemFrameSkip = {
				-1, -2, -2,
		};
		final boolean[] itemFrameAnimation = {
				true, true, false,
		};
		final int[] itemVibrateLength = {
				2, 0, 0,
		};
		for (int i = 0; i < itemName.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", getString(itemName[i]));
			// The map keys must match the from-array given to the SimpleAdapter, which binds
			// "name" to text1 and "sammary" to text2.
			map.put("sammary", getString(itemSummary[i]));
			data.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(
				this,
				data,
				android.R.layout.simple_list_item_2,
				new String[] { "name", "sammary" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> parent, View view, int position, long id) {
				((ListPreference)findPreference(getString(R.string.pref_key_graphics_frame_skip))).setValue("" + itemFrameSkip[position]);
				((CheckBoxPreference)findPreference(getString(R.string.pref_key_input_vpad_animation))).setChecked(itemFrameAnimation[position]);
				((ListPreference)findPreference(getString(R.string.pref_key_input_vpad_vibrate_length))).setValue("" + itemVibrateLength[position]);
				// The message format takes one string argument, the chosen preset's name.
				String msg = String.format(getString(R.string.msg_easy_settings_changed), getString(itemName[position]));
				Toast.makeText(EmuPrefActivity.this, msg, Toast.LENGTH_SHORT).show();

				dlg.dismiss();
			}
		});
	}

	static final private String MARKET_URI = "market://search?q=pub:Example Developer";
}
