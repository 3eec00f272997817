/*
 * Robolectric tests that run MainActivity, an EmuActivity, on a tiny ROM file and check how the
 * engine responds to touches, menu entries, state slots, cheats and preferences. start launches
 * the activity with a view intent and lets the main looper run so frames tick. touch builds
 * multi-pointer events at fractions of a layout item's rect, and menu opens the popup by tapping
 * item 8. started, back and pickState replay Android's round trip through another screen. Checks
 * read the engine's frame through frame, squareX and red, and the view's drawn colours through
 * shown.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsneslite.MainActivity;
import com.dormevex.johnsneslite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmuActivityTest {
	/**
	 * A four-byte file named game.smc in the app's files dir; setUp rewrites it before each test,
	 * and one test empties it so opening fails.
	 */
	private final File mRom = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game.smc");
	private ActivityController<MainActivity> mC;
	private EmuActivity mA;

	@Before
	public void setUp() throws Exception {
		// The engine is reached through static calls, so it is closed first to keep a ROM opened
		// by an earlier test from still being open.
		EmuEngine.close();
		Files.write(mRom.toPath(), new byte[4]);
	}

	private void start(Uri uri) {
		mC = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
		mA = mC.get();
		// 50 ms of main looper time lets posted work run before the test reads engine or view
		// state.
		idle(50);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Booleans are stored as booleans and anything else as its toString, so an Integer 2 is
	 * written as the string "2"; commit writes before the next line runs.
	 */
	private static void pref(int key, Object value) {
		final android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		(value instanceof Boolean ? e.putBoolean(key(key), (Boolean) value) : e.putString(key(key), value.toString())).commit();
	}

	private static String key(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** One pointer per (item, fx, fy): the spot at fractions fx, fy of the item's rect. */
	private void touch(int action, float... p) {
		// p holds triples (item, fx, fy), so n is the pointer count; values past the last full
		// triple are ignored by the integer division.
		final int n = p.length / 3;
		final MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		final int[] ids = new int[n];
		for (int i = 0; i < n; i++) {
			final Rect r = mA.mLayout.getItemRect((int) p[i * 3]);
			c[i] = new MotionEvent.PointerCoords();
			// E.g. an item with left 10 and width 100 at fx 0.9 gives x = 100.
			c[i].x = r.left + r.width() * p[i * 3 + 1];
			c[i].y = r.top + r.height() * p[i * 3 + 2];
			// Pointer ids are 0 to n-1 in triple order, so ACTION_POINTER_DOWN | 0x100 (pointer
			// index 1) names the second triple's pointer.
			ids[i] = i;
		}
		// One event carries every pointer, with pressure and size 1 and downTime and eventTime 0.
		mA.mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, ids, c, 0, 1, 1, 0, 0, 0, 0));
	}

	private void tap(int item) {
		touch(MotionEvent.ACTION_DOWN, item, .5f, .5f);
		touch(MotionEvent.ACTION_UP, item, .5f, .5f);
	}

	/** Holds the D-pad right for a while. */
	private void moveRight() {
		// 200 ms of looper time lets many ticks run with the key down; draws counts one tick per
		// 16 ms.
		touch(MotionEvent.ACTION_DOWN, 0, .9f, .5f);
		idle(200);
		touch(MotionEvent.ACTION_UP, 0, .9f, .5f);
	}

	/** Taps the menu button; the menu's entries, with the one titled so clicked when found. */
	private ListView menu(int title) {
		// Item 8 is the on-screen menu button; the dialog it opens holds the entry list as the
		// first child of its custom view.
		tap(8);
		final ListView l = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
		for (int i = 0; i < l.getCount(); i++) {
			// With title 0 nothing is clicked and the list is only returned for inspection.
			if (title != 0 && mA.getString(title).equals(String.valueOf(l.getItemAtPosition(i)))) {
				l.performItemClick(null, i, 0);
			}
		}
		return l;
	}

	private Intent started(int code) {
		final ShadowActivity.IntentForResult i = shadowOf(mA).getNextStartedActivityForResult();
		// Reading a request also consumes it; codes seen in these tests are 1 picker, 2 settings,
		// 3 load state, 4 save state and 5 cheats.
		assertEquals(code, i.requestCode);
		return i.intent;
	}

	/** The result comes back as Android hands it over: pause, result, resume. */
	private void back(Intent started, Intent data) {
		mC.pause();
		shadowOf(mA).receiveResult(started, Activity.RESULT_OK, data);
		// RESULT_OK is sent for every result, even when data is null.
		mC.resume();
	}

	/** Picks the state list entry at that position, as the list shows it. */
	private void pickState(int code, int position) {
		final Intent i = started(code);
		final StateListActivity s = Robolectric.buildActivity(StateListActivity.class, i).setup().get();
		((ListView) s.findViewById(R.id.listView_state)).performItemClick(null, position, 0);
		// Rows differ between the two lists: saving at row 2 writes slot id 2, toasted as Slot 3,
		// while loading that slot back uses row 4.
		back(i, shadowOf(s).getResultIntent());
	}

	private static Bitmap frame() {
		// 256 by 224 is the size the engine renders into here; the column and row squareX and red
		// read lie inside it.
		final Bitmap b = Bitmap.createBitmap(256, 224, Bitmap.Config.ARGB_8888);
		EmuEngine.render(b);
		return b;
	}

	/** Where the engine draws pad 1's square. */
	private static int squareX() {
		final Bitmap b = frame();
		int x = 0;
		// Scans row 117 from the left for the first pixel with red of 100 or more; if none exists,
		// x runs past the bitmap's width and getPixel throws.
		while (Color.red(b.getPixel(x, 117)) < 100) {
			x++;
		}
		return x;
	}

	/** The red of pad n's unmoved square: 255 while A reaches the engine, else 160. */
	private static int red(int pad) {
		// Pads are read 85 pixels apart: pad 0 at x 90, pad 1 at x 175.
		return Color.red(frame().getPixel(90 + 85 * pad, 117));
	}

	private Bitmap thumbnail(int id) throws Exception {
		// The thumbnail is read from the path SaveFileName derives from the ROM path and slot id,
		// and decoded back to a bitmap.
		final byte[] png = Files.readAllBytes(new File(SaveFileName.getSaveStateBitmapPath(mRom.getPath(), id)).toPath());
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	/** The colour the view shows in the item, above its label. */
	private int shown(int item) {
		final Rect r = mA.mLayout.getItemRect(item);
		final Bitmap b = Bitmap.createBitmap(mA.mView.getWidth(), mA.mView.getHeight(), Bitmap.Config.ARGB_8888);
		mA.mView.draw(new Canvas(b));
		return b.getPixel(r.centerX(), r.top + r.height() / 5);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void opensRomByIntent() {
		start(Uri.fromFile(mRom));
		assertEquals("game.smc", EmuEngine.getROMNameExt());
	}

	@Test
	public void opensRomFromPicker() {
		start(null);
		final Uri uri = Uri.parse("content://docs/rom/picked.smc");
		shadowOf(mA.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[4]));
		// With no ROM in the intent the activity asks for one with request code 1; the resolver
		// serves four bytes for the picked uri, and the engine reports picked.smc as the name.
		final Intent picker = started(1);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		back(picker, new Intent().setData(uri));
		assertEquals("picked.smc", EmuEngine.getROMNameExt());
	}

	@Test
	public void badFileOpensNoRomAndMenuKeepsToSettingsAndExit() throws Exception {
		// An empty file makes opening fail; the menu then has three entries beyond its headers,
		// with Settings third from last.
		Files.write(mRom.toPath(), new byte[0]);
		start(Uri.fromFile(mRom));
		assertFalse(EmuEngine.isOpened());
		assertEquals(mA.getString(R.string.msg_main_open_failed), toast());
		final ListView l = menu(0);
		assertEquals("Settings", String.valueOf(l.getItemAtPosition(l.getCount() - 3)));
		assertEquals(3, l.getCount() - l.getHeaderViewsCount());
	}

	@Test
	public void heldPadButtonChangesTheFrame() {
		start(Uri.fromFile(mRom));
		// Pad 1's square moves right while the D-pad is held, so its x shows whether input reached
		// the engine.
		final int x = squareX();
		moveRight();
		assertTrue(squareX() > x);
	}

	@Test
	public void menuEntriesOpenTheirScreens() {
		start(Uri.fromFile(mRom));
		// Load and save both open StateListActivity with the ROM path, told apart by the save flag
		// and request codes 3 and 4; each getBooleanExtra default is the opposite of the expected
		// value, so a missing extra fails.
		menu(R.string.menu_main_load_state);
		Intent i = started(3);
		assertEquals(mRom.getPath(), i.getStringExtra(StateListActivity.INTENT_SAVEPATH));
		assertFalse(i.getBooleanExtra(StateListActivity.INTENT_SAVE, true));
		menu(R.string.menu_main_save_state);
		assertTrue(started(4).getBooleanExtra(StateListActivity.INTENT_SAVE, false));
		menu(R.string.menu_main_cheat);
		assertEquals(mRom.getPath(), started(5).getStringExtra(CheatListActivity.INTENT_ROMPATH));
		menu(R.string.menu_main_settings);
		assertEquals(EmuPrefActivity.class.getName(), started(2).getComponent().getClassName());
		// Fast forward is a checkable entry; reopening the menu shows it ticked at the fourth row
		// after the headers.
		menu(R.string.menu_main_fastforward);
		final ListView l = menu(0);
		assertTrue(((MenuItem) l.getItemAtPosition(l.getHeaderViewsCount() + 3)).isChecked());
	}

	@Test
	public void slotSavedLoadsBackAndUndoReturns() throws Exception {
		start(Uri.fromFile(mRom));
		final int x = squareX();
		menu(R.string.menu_main_save_state);
		// Saves into row 2 of the save list before the square is moved.
		pickState(4, 2);
		assertEquals("Saved: Slot 3", toast());
		assertEquals(256, thumbnail(2).getWidth());
		moveRight();
		final int moved = squareX();
		menu(R.string.menu_main_load_state);
		// Row 4 of the load list is the slot saved above, so the square returns to x.
		pickState(3, 4);
		assertEquals("Loaded: Slot 3", toast());
		assertEquals(x, squareX());
		menu(R.string.menu_main_load_state);
		// Row 1 of the load list undoes the last load, putting the square back where moveRight
		// left it.
		pickState(3, 1);
		assertEquals(moved, squareX());
	}

	@Test
	public void quickSaveAndQuickLoad() {
		start(Uri.fromFile(mRom));
		final int x = squareX();
		// Items 10 and 11 quick save and quick load, both using Slot 1 as the toast shows.
		tap(10);
		moveRight();
		tap(11);
		assertEquals("Loaded: Slot 1", toast());
		assertEquals(x, squareX());
	}

	@Test
	public void fastForwardRunsSeveralFramesATick() {
		start(Uri.fromFile(mRom));
		int x = squareX();
		moveRight();
		final int slow = squareX() - x;
		// Item 12 turns fast forward on, after which the same hold moves the square more than
		// twice as far.
		tap(12);
		x = squareX();
		moveRight();
		assertTrue(squareX() - x > 2 * slow);
	}

	/** Opens the controller dialog, clicks the options and closes it. */
	private void controller(int... options) {
		menu(R.string.menu_main_controller);
		// the list shows its ticks once laid out
		idle(20);
		final AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int o : options) {
			d.getListView().performItemClick(null, o, 0);
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Window focus is given back once the dialog is closed, as happens on a device.
		mC.windowFocusChanged(true);
	}

	@Test
	public void controllerOptionsChangeWhatReachesTheEngine() {
		start(Uri.fromFile(mRom));
		controller(0);
		touch(MotionEvent.ACTION_DOWN, 1, .5f, .5f);
		idle(50);
		assertEquals(160, red(0));
		controller(0, 1);
		touch(MotionEvent.ACTION_DOWN, 1, .5f, .5f);
		idle(16);

		final int first = red(0);
		idle(16);
		// 255 plus 160: over two ticks 16 ms apart, A reached the engine in exactly one, so the
		// held A alternates between ticks.
		assertEquals(415, first + red(0));
		controller(1, 5);
		tap(3);
		// One tap gives 0x200 and a second gives 0, so with options 1 and 5 item 3's key stays on
		// between taps.
		assertEquals(0x200, mA.mView.getPadKeys());
		tap(3);
		assertEquals(0, mA.mView.getPadKeys());
		controller(6);
		touch(MotionEvent.ACTION_DOWN, 1, .5f, .5f);
		idle(50);
		// With option 6 the touched A reaches pad 1's square and not pad 0's.
		assertEquals(160, red(0));
		assertEquals(255, red(1));
	}

	@Test
	public void exitDialogOkFinishes() {
		start(Uri.fromFile(mRom));
		// Back opens the exit dialog; its negative button leaves the activity running, while the
		// menu's Exit confirmed with OK finishes it and sets mExitByUser.
		mA.onBackPressed();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(mA.getString(R.string.msg_main_exit), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(mA.isFinishing());
		menu(R.string.menu_main_exit);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(mA.isFinishing() && mA.mExitByUser);
	}

	@Test
	public void enabledCheatReachesTheEngineWhenTheListCloses() {
		start(Uri.fromFile(mRom));
		final EmuCheat cheat = new EmuCheat();
		cheat.init(mRom.getPath(), false);
		cheat.add("Lives", "7E0DBE09", true);
		cheat.saveFile();
		menu(R.string.menu_main_cheat);
		back(started(5), null);
		assertArrayEquals(new String[] {"7E0DBE09"}, EmuEngine.getCheatCodes());
	}

	@Test
	public void touchesGivePadKeys() {
		start(Uri.fromFile(mRom));
		final int up = shown(1);
		touch(MotionEvent.ACTION_DOWN, 1, .5f, .5f);
		assertNotEquals(up, shown(1));
		// Each spot is (fx, fy, expected keys) on item 0; each new down replaces the previous
		// keys, and the corner 0.9, 0.9 gives 0x90, the bottom spot's 0x80 plus the right side's
		// 0x10.
		final float[][] spots = {{.1f, .5f, 0x20}, {.5f, .1f, 0x40}, {.5f, .9f, 0x80}, {.9f, .9f, 0x90}};
		for (float[] s : spots) {
			touch(MotionEvent.ACTION_DOWN, 0, s[0], s[1]);
			assertEquals((int) s[2], mA.mView.getPadKeys());
		}
		touch(MotionEvent.ACTION_DOWN, 7, .5f, .5f);
		// Items 7 and 15 each set two bits at once, 0x3 and 0x802.
		assertEquals(0x3, mA.mView.getPadKeys());
		touch(MotionEvent.ACTION_DOWN, 15, .5f, .5f);
		assertEquals(0x802, mA.mView.getPadKeys());
		// a second finger on A, then lifted again
		touch(MotionEvent.ACTION_POINTER_DOWN | 0x100, 0, .9f, .5f, 1, .5f, .5f);
		// Pointer 0 on the pad's right gives 0x10 and pointer 1 on item 1 adds 0x1, so 0x11 shows
		// both held; lifting pointer 1 leaves 0x10.
		assertEquals(0x11, mA.mView.getPadKeys());
		touch(MotionEvent.ACTION_POINTER_UP | 0x100, 0, .9f, .5f, 1, .5f, .5f);
		assertEquals(0x10, mA.mView.getPadKeys());
	}

	/**
	 * Counts the 16 ms ticks in which the view was invalidated; with frame skip 1, two of four
	 * ticks draw.
	 */
	private int draws(int ticks) {
		int n = 0;
		for (int i = 0; i < ticks; i++) {
			shadowOf(mA.mView).clearWasInvalidated();
			idle(16);
			n += shadowOf(mA.mView).wasInvalidated() ? 1 : 0;
		}
		return n;
	}

	@Test
	public void preferencesTakeEffect() {
		// These are committed before start so the activity reads them when created.
		pref(R.string.pref_key_graphics_frame_skip, 1);
		pref(R.string.pref_key_other_fullscreen, true);
		pref(R.string.pref_key_other_orientation, 0);
		pref(R.string.pref_key_input_vpad_vibrate_length, 2);
		pref(R.string.pref_key_input_vpad_animation, false);
		start(Uri.fromFile(mRom));
		assertEquals(0, mA.getRequestedOrientation());
		assertNotEquals(0, mA.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(2, draws(4));
		final int up = shown(1);
		touch(MotionEvent.ACTION_DOWN, 1, .5f, .5f);
		assertEquals(up, shown(1));
		// A vibrate length setting of 2 gives a 20 ms vibration.
		assertEquals(20, shadowOf((android.os.Vibrator) mA.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
		// The changed values take effect only on return from settings with request code 2:
		// fullscreen cleared and, with frame skip -1, every tick drawn.
		pref(R.string.pref_key_graphics_frame_skip, -1);
		pref(R.string.pref_key_other_fullscreen, false);
		menu(R.string.menu_main_settings);
		back(started(2), null);
		assertEquals(0, mA.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(4, draws(4));
		// a tick that runs late is not drawn
		ShadowSystemClock.advanceBy(Duration.ofMillis(40));
		shadowOf(mA.mView).clearWasInvalidated();
		// The clock jumped 40 ms without looper time, so idle runs the overdue tick, which draws
		// nothing; the next 16 ms tick draws again.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(mA.mView).wasInvalidated());
		assertEquals(1, draws(1));
	}

	@Test
	public void pauseStopsFramesAndCloseKeepsTheStartupState() {
		start(Uri.fromFile(mRom));
		touch(MotionEvent.ACTION_DOWN, 0, .9f, .5f);
		// The D-pad is still held when paused, so an unmoved square shows that no frames run while
		// paused.
		mC.pause();
		final int x = squareX();
		idle(200);
		assertEquals(x, squareX());
		// Stop and destroy close the engine; 100 ms more of looper time lets that finish before
		// the engine and the previous auto-save file are checked.
		mC.stop().destroy();
		idle(100);
		assertFalse(EmuEngine.isOpened());
		assertTrue(new File(SaveFileName.getPrevAutoSaveStatePath(mRom.getPath())).exists());
	}
}
