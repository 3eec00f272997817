/*
 * Lists, once in onCreate, the names of the input devices whose sources contain the full gamepad
 * or joystick source bits. It shows them in a plain ListView, or in a single message view when no
 * device qualifies.
 */
package com.dormevex.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.InputDevice;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johnsneslite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the connected game controllers by name.
 */
public class GamePadDeviceActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.pref_title_gamepad_settings);

		List<String> names = new ArrayList<String>();
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice device = InputDevice.getDevice(id);
			// A device id can go stale between getDeviceIds and getDevice, and getDevice then
			// returns null.
			if (device == null) {
				continue;
			}
			// Every source bit must match: a keyboard shares the gamepad's button class.
			int sources = device.getSources();
			if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
					|| (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
				names.add(device.getName());
			}
		}

		if (names.isEmpty()) {
			TextView text = new TextView(this);
			text.setText(R.string.msg_no_gamepad);
			setContentView(text);
		} else {
			ListView list = new ListView(this);
			// simple_list_item_1 shows each name as one line of text, in the order getDeviceIds
			// gave.
			list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
			setContentView(list);
		}
	}
}
