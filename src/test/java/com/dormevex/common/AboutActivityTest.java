package com.dormevex.common;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.dormevex.johnsneslite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@Test
	public void showsVersionLine() {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView version = activity.findViewById(R.id.textView_version);
		assertEquals("John SNES Lite v1.0  (1)", version.getText().toString());
	}
}
