/*
 * Checks that EmuPreferences keeps numbers as strings in the default shared preferences and reads
 * them back as int or float, falling back to the caller's default when the key is missing or its
 * text does not parse.
 */
package com.dormevex.common;

import static com.dormevex.common.EmuPreferences.*;
import static org.junit.Assert.*;

import android.content.*;
import android.preference.PreferenceManager;

import com.dormevex.johnsneslite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class EmuPreferencesTest {
	@Test
	public void keepsNumbersAsStrings() {
		Context c = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		int size = R.string.pref_key_graphics_frame_size;
		assertEquals(3, getInt(c, size, 3));
		// setDefFloat writes -1 because the key is missing, and setDefInt then leaves it, so the
		// stored value is "-1", not "2".
		setDefFloat(c, size, -1);
		setDefInt(c, size, 2);
		assertEquals("-1", prefs.getString("graphics_frame_size", null));
		assertEquals(-1, getInt(c, size, 0));
		assertEquals(-1, getFloat(c, size, 0), 0);
		// "x" parses as neither int nor float, so both getters return their defaults, 1 and 1.5.
		prefs.edit().putString("graphics_frame_size", "x").apply();
		assertEquals(1, getInt(c, size, 1));
		assertEquals(1.5, getFloat(c, size, 1.5f), 0);
	}
}
