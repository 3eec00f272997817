/*
 * Robolectric tests of the free build's extras around MainActivity opening a four-byte ROM: the
 * first-start consent form, ad loading and its progress dialog, the banner per orientation,
 * interstitials after state screens, the menu with an ad header and the offline restriction. start
 * builds the activity from a view intent and runs 100 ms of the main looper, and startAndConsent
 * then answers the consent list. helper reads the private mVersionHelper by reflection to see
 * whether an interstitial is loaded, and waiting reports whether a progress dialog is showing.
 */
package com.dormevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dormevex.ads.LiteVersionHelper;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsneslite.LiteEmuActivity;
import com.dormevex.johnsneslite.MainActivity;
import com.dormevex.johnsneslite.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The free build's jobs, from MainActivity on a ROM. */
@RunWith(RobolectricTestRunner.class)
public class LiteEmuActivityTest {
	private ActivityController<MainActivity> mC;
	private EmuActivity mA;

	private void start() throws Exception {
		final File rom = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game.smc");
		Files.write(rom.toPath(), new byte[4]);
		// The ROM is written on every start, so a second start in the same test finds it as well.
		mC = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom))).setup();
		mA = mC.get();
		idle(100);
	}

	/** Starts the app; on a first start the consent form is answered with the given choice. */
	private void startAndConsent(int choice) throws Exception {
		start();
		final ListView form = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		shadowOf(form).performItemClick(choice);
		// Window focus is given back once the form closes, and 100 ms more of looper time lets the
		// work after consent finish before checks.
		mC.windowFocusChanged(true);
		idle(100);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private LiteVersionHelper helper() throws Exception {
		// mVersionHelper is private to LiteEmuActivity, so reflection reads it from the running
		// activity.
		final java.lang.reflect.Field field = LiteEmuActivity.class.getDeclaredField("mVersionHelper");
		field.setAccessible(true);
		return (LiteVersionHelper) field.get(mA);
	}

	private static boolean waiting() {
		// Only a ProgressDialog still showing counts; dismissed ones stay in the shown list but
		// are skipped.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void firstStartAsksConsentThenLoadsAdsAndSecondStartAsksNothing() throws Exception {
		start();
		// Before consent a progress dialog waits and no interstitial is loaded; choosing row 1 of
		// the form ends the wait and loads both the interstitial and a native ad view.
		assertTrue(waiting());
		assertFalse(helper().isInterstitialAdLoaded());
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		idle(100);
		assertFalse(waiting());
		assertTrue(helper().isInterstitialAdLoaded());
		assertNotNull(helper().getNativeAdView());
		mC.pause().stop().destroy();

		// Clearing the dialog record lets the null check see only what the second start shows: the
		// stored consent means no form, and the interstitial is loaded within start's 100 ms.
		ShadowDialog.reset();
		start();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(helper().isInterstitialAdLoaded());
	}

	@Test
	public void adFreeChoiceOpensTheStoreAndCloses() throws Exception {
		// Row 2 of the consent form is the ad-free choice: it starts a view of a store page and
		// finishes the activity.
		startAndConsent(2);
		final Intent store = shadowOf(mA).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.dormevex.johnsnes"), store.getData());
		assertTrue(mA.isFinishing());
	}

	@Test
	public void bannerFollowsOrientationAndPausesWithTheScreen() throws Exception {
		startAndConsent(0);
		final View portrait = mA.findViewById(R.id.adFramePortrait);
		final View landscape = mA.findViewById(R.id.adFrameLandscape);
		assertEquals(View.VISIBLE, portrait.getVisibility());
		assertEquals(View.GONE, landscape.getVisibility());
		RuntimeEnvironment.setQualifiers("+land");
		mC.configurationChange(new Configuration(mA.getResources().getConfiguration()));
		assertEquals(View.GONE, portrait.getVisibility());
		assertEquals(View.VISIBLE, landscape.getVisibility());
		// The landscape AdView pauses and resumes along with the activity.
		mC.pause();
		assertTrue(((AdView) mA.findViewById(R.id.adViewLandscape)).isPaused());
		mC.resume();
		assertFalse(((AdView) mA.findViewById(R.id.adViewLandscape)).isPaused());
	}

	@Test
	public void interstitialShowsOnResumeAfterStatesOnly() throws Exception {
		startAndConsent(0);
		mC.pause();
		// Results arrive between pause and resume: request 2 (settings) shows nothing, while
		// request 4 (save state) shows the interstitial behind a progress dialog, after which none
		// is loaded.
		mA.onActivityResult(2, Activity.RESULT_CANCELED, null);
		mC.resume();
		assertFalse(waiting());
		assertTrue(helper().isInterstitialAdLoaded());

		mC.pause();
		mA.onActivityResult(4, Activity.RESULT_CANCELED, null);
		mC.resume();
		assertTrue(waiting());
		idle(1000);
		assertFalse(waiting());
		assertFalse(helper().isInterstitialAdLoaded());
	}

	@Test
	public void menuButtonOpensNativeAdMenuAndExitShowsTheAdOnTheWayOut() throws Exception {
		startAndConsent(0);
		mA.showPopupMenu();
		final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListView list = (ListView) shadowOf(menu).getView();
		// The list has one header row, the ad, and its last entry is Exit.
		assertEquals(1, list.getHeaderViewsCount());
		final int count = list.getAdapter().getCount();
		assertEquals("Exit", ((android.view.MenuItem) list.getAdapter().getItem(count - 1)).getTitle().toString());
		// a tap on the ad header, outside the ad's own views, runs no entry; a pad's centre key runs
		// the first entry, not the header
		idle(100);
		// The touch lands on the header's bottom-right pixel.
		final View header = list.getChildAt(0);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, header.getRight() - 1, header.getBottom() - 1, 0));
		}
		idle(1000);
		assertTrue(menu.isShowing());
		assertNull(shadowOf(mA).getNextStartedActivity());
		// the first press brings the selection back, the second runs it
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			menu.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_DPAD_CENTER));
		}
		// The first entry opens the state list.
		assertEquals(StateListActivity.class.getName(), shadowOf(mA).getNextStartedActivity().getComponent().getClassName());
		// positions count the ad header: cheats pass the ad gate, the purchase entry asks about the store
		shadowOf(list).performItemClick(3);
		// Row 3, counting the header, opens the cheat list.
		assertEquals(CheatListActivity.class.getName(), shadowOf(mA).getNextStartedActivity().getComponent().getClassName());
		mA.showPopupMenu();
		final ListView list2 = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		// The second-to-last row is the purchase entry, which asks in a dialog instead of starting
		// an activity.
		shadowOf(list2).performItemClick(list2.getAdapter().getCount() - 2);
		assertEquals(mA.getString(R.string.msg_purchase_google_play), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

		mC.windowFocusChanged(true);
		idle(100);
		final LiteVersionHelper helper = helper();
		// Exit from the options menu shows a dialog whose view is the native ad view; OK finishes,
		// and after destroy the captured helper reports no interstitial loaded.
		shadowOf(mA).clickMenuItem(R.id.menu_main_exit);
		final AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(exit).getView() instanceof UnifiedNativeAdView);
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(mA.isFinishing());
		mC.pause().stop().destroy();
		assertFalse(helper.isInterstitialAdLoaded());
	}

	@Test
	public void airplaneModeWithoutNetworkRestricts() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		// Airplane mode on and no active network together make start show the restriction toast;
		// the ROM still opens, but quick save, quick load and fast forward are off.
		Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start();
		assertEquals(mA.getString(R.string.msg_main_lite_restriction), ShadowToast.getTextOfLatestToast());
		assertTrue(EmuEngine.isOpened());
		assertFalse(mA.mLayout.isQuickSaveEnabled() || mA.mLayout.isQuickLoadEnabled() || mA.mLayout.isFastForwardEnabled());
	}
}
