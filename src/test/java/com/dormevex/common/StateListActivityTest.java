/*
 * Tests StateListActivity in load and save mode against state files that EmuEngine writes into one
 * external-storage folder. Before each test openRom writes a one-byte game.smc and opens it. start
 * builds the activity from the ROM path and the save flag, and row renders one adapter row as its
 * name, its time and its thumbnail width. Slot files follow state/game.jfN for the state and
 * state/game.jsN for its thumbnail, with N counting from 0.
 */
package com.dormevex.common;

import static com.dormevex.common.StateListActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.*;
import android.widget.*;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsneslite.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;

import java.io.*;

@RunWith(RobolectricTestRunner.class)
public class StateListActivityTest {
	/**
	 * The ROM and every state file sit here; the trailing slash lets names be appended directly.
	 */
	private final String mDir = Environment.getExternalStorageDirectory() + "/Dormevex/SNES/";
	private StateListActivity mActivity;
	private ListView mList;

	@Before
	public void openRom() throws IOException {
		new File(mDir + "state").mkdirs();
		new File(mDir + "autostate").mkdir();
		// One byte is enough, since open refuses only a missing or empty file.
		new FileOutputStream(mDir + "game.smc").write(1);
		EmuEngine.open(mDir + "game.smc");
	}

	private void start(boolean save) {
		mActivity = Robolectric.buildActivity(StateListActivity.class, new Intent()
				.putExtra(INTENT_SAVEPATH, mDir + "game.smc").putExtra(INTENT_SAVE, save)).setup().get();
		mList = mActivity.findViewById(R.id.listView_state);
	}

	private File state(String name) {
		// saveState writes nothing with no ROM open, so this relies on openRom having opened one.
		EmuEngine.saveState(mDir + name);
		return new File(mDir + name);
	}

	private String row(int position) {
		// Builds a fresh row view with no convertView; the cast fails unless the image view holds
		// a BitmapDrawable.
		View view = mList.getAdapter().getView(position, null, mList);
		return ((TextView) view.findViewById(R.id.textView_state_name)).getText() + " "
				+ ((TextView) view.findViewById(R.id.textView_state_time)).getText() + " "
				+ ((BitmapDrawable) ((ImageView) view.findViewById(R.id.imageView_state_image)).getDrawable()).getBitmap().getWidth();
	}

	private void delete(int position) {
		// Calls the context-menu handler directly, with menu info naming the row position, so no
		// long press is needed.
		mActivity.onContextItemSelected(new RoboMenuItem(R.id.menu_statelist_delete) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		});
	}

	@Test
	public void loadMode() throws IOException {
		File startup = state("autostate/game.jfa");
		File slot1 = state("state/game.jf0");
		File thumb1 = state("state/game.js0");
		// A fixed modification time makes row 3's time text match the 2020 pattern asserted below.
		state("state/game.jf1").setLastModified(1600000000000L);
		Bitmap thumb = Bitmap.createBitmap(20, 9, Bitmap.Config.ARGB_8888);
		thumb.eraseColor(Color.RED);
		// Slot 2's thumbnail is 20 pixels wide, so row 3 ends with 20, while an empty slot's row
		// shows width 64.
		thumb.compress(Bitmap.CompressFormat.PNG, 0, new FileOutputStream(mDir + "state/game.js1"));
		start(false);
		// Load mode lists 12 rows here; save mode, below, lists 10.
		assertEquals(12, mList.getCount());
		assertTrue(row(1).startsWith("Undo Empty"));
		assertTrue(row(3).matches("Slot 2 .*2020.* 20"));

		// Deleting row 0 leaves the startup file in place, while deleting row 2 removes slot 1's
		// state and thumbnail.
		delete(0);
		delete(2);
		assertTrue(startup.exists());
		assertFalse(slot1.exists() || thumb1.exists());
		assertFalse(row(0).contains("Empty"));
		assertEquals("Slot 1 Empty 64", row(2));
		// Clicking the now-empty slot 1 keeps the activity open; clicking slot 2 finishes with
		// RESULT_OK, the name Slot 2 and id 1.
		shadowOf(mList).performItemClick(2);
		assertFalse(mActivity.isFinishing());
		shadowOf(mList).performItemClick(3);
		assertEquals(RESULT_OK, shadowOf(mActivity).getResultCode());
		Intent result = shadowOf(mActivity).getResultIntent();
		assertEquals("Slot 2", result.getStringExtra(INTENT_STATENAME));
		assertEquals(1, result.getIntExtra(INTENT_STATEID, 0));
	}

	@Test
	public void saveMode() {
		start(true);
		assertEquals(10, mList.getCount());
		// In save mode the first row has slot id 0.
		shadowOf(mList).performItemClick(0);
		assertEquals(0, shadowOf(mActivity).getResultIntent().getIntExtra(INTENT_STATEID, -1));
	}

	@Test
	public void noRomNoList() {
		// With no ROM open the list is empty, even though the state folders exist.
		EmuEngine.close();
		start(false);
		assertEquals(0, mList.getCount());
	}
}
