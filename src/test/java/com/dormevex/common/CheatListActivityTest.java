/*
 * Robolectric tests of the cheat list screen for one fixed ROM path. They drive add, edit, delete,
 * tick, help and back through real clicks and the latest alert dialog. Afterwards they reload the
 * saved cheats with a fresh EmuCheat to check what was written. Tests that need existing cheats
 * write them with EmuCheat before opening the screen.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johnsneslite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheatListActivityTest {
	static final String ROM = "/roms/Game.smc";

	/**
	 * Turns the touchscreen feature off in the shadow package manager, then creates, starts and
	 * resumes the screen with the ROM path extra.
	 */
	ActivityController<CheatListActivity> open() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
		return Robolectric.buildActivity(CheatListActivity.class, new Intent().putExtra(CheatListActivity.INTENT_ROMPATH, ROM)).setup();
	}

	static ListView list(CheatListActivity a) {
		return (ListView) a.findViewById(R.id.listView_cheat);
	}

	/**
	 * Fills the latest dialog's fields, leaving the name untouched when it is null, then presses
	 * OK. The returned dialog is still showing when the screen rejected the input.
	 */
	static AlertDialog ok(String name, String code) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (name != null) ((EditText) d.findViewById(R.id.editTextCheatName)).setText(name);
		((EditText) d.findViewById(R.id.editTextCheatCode)).setText(code);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return d;
	}

	/**
	 * A fresh EmuCheat for ROM, used to seed cheats before the screen opens or to see what it
	 * saved after it closes.
	 */
	static EmuCheat load() {
		EmuCheat c = new EmuCheat();
		c.init(ROM, false);
		return c;
	}

	@Test
	public void addChecksTheCodeAndKeepsTheCheat() {
		ActivityController<CheatListActivity> c = open();
		CheatListActivity a = c.get();
		a.findViewById(R.id.buttonAdd).performClick();
		assertTrue(ok("Lives", "XYZ").isShowing());
		assertEquals(a.getString(R.string.msg_error_invalid_cheat_code), ShadowToast.getTextOfLatestToast());
		// Passing null keeps the name Lives from the rejected try; the valid code closes the
		// dialog and adds a ticked row.
		assertFalse(ok(null, "7E0DBE05").isShowing());
		assertEquals("Lives", list(a).getItemAtPosition(0).toString());
		assertTrue(list(a).isItemChecked(0));
		shadowOf(a).clickMenuItem(R.id.menu_cheatlist_add);
		// The same code in lower case is refused with the add-failed toast, and only one cheat,
		// stored in upper case, is saved.
		assertTrue(ok(null, "7e0dbe05").isShowing());
		assertEquals(a.getString(R.string.msg_error_add_cheat), ShadowToast.getTextOfLatestToast());
		c.pause().stop().destroy();
		EmuCheat f = load();
		assertEquals(1, f.getCount());
		assertEquals("7E0DBE05", f.getCheatCode(0).code);
		assertTrue(f.getCheatCode(0).enabled);
	}

	/**
	 * Long-clicks the row at pos and picks an entry of the context dialog's list. In these tests
	 * entry 0 opens the edit dialog and entry 1 deletes the row.
	 */
	static void context(ListView l, int pos, int item) {
		l.getChildAt(pos).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(item);
	}

	@Test
	public void editDeleteAndTick() {
		EmuCheat f = load();
		f.add("A", "11111111", false);
		f.add("B", "22222222", true);
		f.add("C", "44444444", true);
		f.saveFile();
		ActivityController<CheatListActivity> c = open();
		CheatListActivity a = c.get();
		ListView l = list(a);
		assertTrue(l.isItemChecked(1));
		shadowOf(l).performItemClick(0);
		shadowOf(l).performItemClick(1);
		assertTrue(a.mCheat.getCheatCode(0).enabled);
		assertFalse(a.mCheat.getCheatCode(1).enabled);
		context(l, 1, 0);
		EditText name = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextCheatName);
		assertEquals("B", name.getText().toString());
		ok("D", "33333333");
		assertEquals("D", l.getItemAtPosition(1).toString());
		assertEquals("33333333", a.mCheat.getCheatCode(1).code);
		// a ticked row above an unticked one, then an unticked row above a ticked one
		context(l, 0, 1);
		assertFalse(l.isItemChecked(0));
		assertTrue(l.isItemChecked(1));
		context(l, 0, 1);
		assertEquals(1, l.getCount());
		assertTrue(l.isItemChecked(0));
		c.pause().stop().destroy();
		f = load();
		assertEquals(1, f.getCount());
		assertEquals("C", f.getCheatCode(0).name);
		assertTrue(f.getCheatCode(0).enabled);
	}

	@Test
	public void helpFromButtonAndMenu() {
		CheatListActivity a = open().get();
		a.findViewById(R.id.buttonHelp).performClick();
		TextView t = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView_help);
		assertEquals(a.getString(R.string.msg_cheat_help), t.getText().toString());
		// Clears the dialog record so the dialog found next is the menu's help dialog, not the
		// button's.
		ShadowAlertDialog.reset();
		shadowOf(a).clickMenuItem(R.id.menu_cheatlist_help);
		t = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView_help);
		assertEquals(a.getString(R.string.msg_cheat_help), t.getText().toString());
	}

	@Test
	public void backWithEnabledCheatAsks() {
		EmuCheat f = load();
		f.add("A", "11111111", true);
		f.saveFile();
		CheatListActivity a = open().get();
		// With an enabled cheat, back asks for confirmation instead of finishing.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.msg_cheat_confirm), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper so the finish triggered by OK takes effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}
}
