/*
 * Drives one full start of MainActivity under Robolectric, with native graphics on a 360x640 dp
 * screen, and prints what it finds instead of asserting. It opens the activity with a VIEW intent
 * on the -Drom file, answers the first-start consent dialog and gives the window focus. It then
 * prints the opened ROM, the latest toast, the view sizes, the enabled on-screen items and the
 * portrait banner state. Next it draws the decor view into a PNG at -Dshot. With -Dnetplay it
 * clicks the netplay menu, picks Host or Join, and polls the main looper until a toast appears.
 */
package com.dormevex.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsneslite.MainActivity;
import com.dormevex.johnsneslite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app (MainActivity) on the ROM file named by -Drom=FILE, as a new user would, and
 * tells what the screen holds; the screenshot goes to -Dshot (default target/screenshot.png).
 * Run: mvn -q test -Dtest=RunApp -Drom=FILE [-Dnetplay=host|join]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RunApp {
	@Test
	public void run() throws Exception {
		final String rom = System.getProperty("rom");
		// With no -Drom the intent has a null data URI, so the activity is given no file to open.
		final Intent intent = new Intent(Intent.ACTION_VIEW, (rom == null) ? null : Uri.fromFile(new File(rom)));
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		final MainActivity activity = controller.get();
		// Lets half a second of main-looper time pass so posted work, such as the consent form's
		// load, runs before the dialog is looked for.
		idle(500);
		// First start: the consent form asks; the user picks its first choice.
		final AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
		// When no open list dialog is found, the block is skipped and the run goes on; the print
		// below assumes the list has at least three items.
		if (consent != null && consent.isShowing() && consent.getListView() != null) {
			final ListView list = consent.getListView();
			System.out.println("Dialog: " + list.getAdapter().getItem(0) + " / " + list.getAdapter().getItem(1) + " / " + list.getAdapter().getItem(2));
			shadowOf(list).performItemClick(0);
		}
		// Focus is sent before the sizes are read, then one more second of looper time is idled.
		controller.windowFocusChanged(true);
		idle(1000);

		System.out.println("ROM: " + (EmuEngine.isOpened() ? EmuEngine.getROMNameExt() : "(none)"));
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		final View root = activity.getWindow().getDecorView();
		final EmuView view = activity.mView;
		System.out.println("Screen: " + root.getWidth() + "x" + root.getHeight() + ", emulator view " + view.getWidth() + "x" + view.getHeight());
		final EmuLayout layout = activity.mLayout;
		// Prints only the enabled items among indices 0 to 15, each with its label and rectangle,
		// which needs ITEM_LABELS to have at least 16 entries.
		for (int i = 0; i < 16; i++) {
			if (layout.isItemEnabled(i)) {
				System.out.println("  item " + i + " " + EmuView.ITEM_LABELS[i] + " at " + layout.getItemRect(i).toShortString());
			}
		}
		System.out.println("Banner frame (portrait): " + (activity.findViewById(R.id.adFramePortrait).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		final String shot = System.getProperty("shot", "target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(shot)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + new File(shot).getAbsolutePath());

		// -Dnetplay=host|join: the netplay menu and that button, then up to 30 s for the connection
		final String netplay = System.getProperty("netplay");
		if (netplay != null) {
			// Clears the recorded toast so the wait below stops only on a toast raised by netplay.
			ShadowToast.reset();
			shadowOf(activity).clickMenuItem(R.id.menu_main_netplay);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton("host".equals(netplay)
					? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			// At most 300 turns of 100 ms, about 30 s; each turn idles the main looper so results
			// posted from other threads are delivered, and the loop ends at the first toast.
			for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("Netplay dialog: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
			System.out.println("Netplay: " + ShadowToast.getTextOfLatestToast() + (EmuEngine.isNetplay() ? " (engine in netplay)" : ""));
		}
		// Takes the activity through teardown before the test ends.
		controller.pause().stop().destroy();
	}

	/**
	 * Advances the main looper's clock by millis and runs each task due within that span.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
