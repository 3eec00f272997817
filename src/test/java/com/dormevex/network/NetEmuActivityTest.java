/*
 * Tests MainActivity's netplay connect flow on a three-byte ROM written to the app's files folder.
 * start opens the activity, clicks the netplay menu and the chosen dialog button, then reads the
 * private mNetConnect by reflection. The failure tests wait for the failure toast. The success
 * test plants loopback sockets in NetworkConnect and sends the success message to its parent
 * handler. It then checks that EmuEngine takes the sockets and that destroying the activity closes
 * them.
 */
package com.dormevex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsneslite.MainActivity;
import com.dormevex.johnsneslite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.file.Files;

// This machine has no "wlan" interface, so a search fails at once.
@RunWith(RobolectricTestRunner.class)
public class NetEmuActivityTest {
	/**
	 * Kept so the success test can drive the activity to destruction.
	 */
	private ActivityController<MainActivity> mController;

	// The app on a ROM, its netplay menu, then Host or Join; returns the search.
	private NetworkConnect start(int button) throws Exception {
		// Three bytes give a non-empty file, which EmuEngine.open needs, and a fixed CRC for the
		// join test.
		final File rom = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game.smc");
		Files.write(rom.toPath(), new byte[] {1, 2, 3});
		mController = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom))).setup();
		// Resets the toast record so waitForToast stops only on a toast from this run.
		ShadowToast.reset();
		shadowOf(mController.get()).clickMenuItem(R.id.menu_main_netplay);
		// The positive button hosts and the negative button joins, as the isServer checks below
		// show.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs the posted main-looper work so the search has started before mNetConnect is read.
		shadowOf(Looper.getMainLooper()).idle();
		return getField(mController.get(), "mNetConnect");
	}

	private void waitForToast() throws InterruptedException {
		// Up to 500 turns of 10 ms, about 5 s, idling the main looper each turn so a result posted
		// from the search thread can raise its toast.
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void hostThenCancelFails() throws Exception {
		final NetworkConnect net = start(AlertDialog.BUTTON_POSITIVE);
		final AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		// The waiting dialog's negative button cancels the host search.
		wait.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitForToast();
		assertEquals("Netplay connection failed.", ShadowToast.getTextOfLatestToast());
		assertTrue(net.isServer());
		assertFalse(wait.isShowing());
		// After the failure no socket is kept and the engine is not in netplay.
		assertNull(net.getSendSocket());
		assertNull(net.getRecvSocket());
		assertFalse(EmuEngine.isNetplay());
	}

	@Test
	public void joinWithoutInterfaceFails() throws Exception {
		final NetworkConnect net = start(AlertDialog.BUTTON_NEGATIVE);
		waitForToast();
		assertEquals("Netplay connection failed.", ShadowToast.getTextOfLatestToast());
		assertFalse(net.isServer());
		// The search carries the CRC of the opened ROM, read here by reflection.
		assertEquals(EmuEngine.getCRC(), (int) getField(net, "mCRC"));
	}

	@Test
	public void successHandsConnectionToEngine() throws Exception {
		final NetworkConnect net = start(AlertDialog.BUTTON_POSITIVE);
		// Waits out the failing host search before its fields are set by hand.
		waitForToast();
		// The connection a real search leaves behind, on loopback.
		final InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 lets the system pick a free port on the loopback address.
		final MulticastSocket send = new MulticastSocket(new InetSocketAddress(loopback, 0));
		final MulticastSocket recv = new MulticastSocket(new InetSocketAddress(loopback, 0));
		setField(net, "mSendSocket", send);
		setField(net, "mRecvSocket", recv);
		setField(net, "mRemoteAddress", loopback);
		((Handler) getField(net, "mParentHandler")).sendEmptyMessage(NetworkConnect.HANDLER_ID_CONNECT_SUCCESS);
		// Delivers the success message; the toast names the remote address set above.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Connected to 127.0.0.1", ShadowToast.getTextOfLatestToast());
		assertTrue(EmuEngine.isNetplay());

		// Leaving the screen ends the netplay and closes its sockets.
		mController.pause().stop().destroy();
		// EmuEngine.stopNetplay closes both sockets, which the isClosed checks confirm.
		assertFalse(EmuEngine.isNetplay());
		assertTrue(send.isClosed() && recv.isClosed());
	}
}
