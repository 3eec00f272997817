/*
 * Adds netplay to the emulator activity. The menu item pauses emulation and asks whether to host
 * or join. startNetplay then shows a progress dialog and starts a NetworkConnect search keyed by
 * the game's CRC. Messages on the shared handler update or close that dialog, and on success the
 * sockets, the peer and the role go to EmuEngine.startNetplay. onDestroy stops any search, closes
 * its sockets and stops netplay in the engine.
 */
package com.dormevex.network;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.view.MenuItem;
import android.widget.Toast;

import com.dormevex.common.EmuActivity;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsneslite.EmuDef;
import com.dormevex.johnsneslite.R;

import java.net.InetAddress;

/**
 * Netplay: two players on one local network find each other through NetworkConnect, and the
 * connection is handed to the engine.
 */
public class NetEmuActivity extends EmuActivity {
	/**
	 * Set when a search starts and cleared only in onDestroy, so a null value means no search
	 * belongs to this screen.
	 */
	private NetworkConnect	mNetConnect = null;
	/**
	 * Created just before mNetConnect in startNetplay, so whenever mNetConnect is set this dialog
	 * exists too; the handler cases and onDestroy rely on that.
	 */
	private ProgressDialog	mNetDialog = null;

	@Override
	protected void onHandleMessage(Message msg) {
		// The base activity sees every message first, netplay ids included.
		super.onHandleMessage(msg);
		// A search that ends after the screen has closed reports to nobody.
		if (mNetConnect == null) {
			return;
		}
		switch (msg.what) {
		case NetworkConnect.HANDLER_ID_CONNECT_ADDRESS_DETECT:
			// A failed search may already have cleared the address.
			final InetAddress address = mNetConnect.getLocalAddress();
			if (address != null) {
				mNetDialog.setMessage(getString(R.string.msg_netplay_address, address.getHostAddress()));
			}
			break;

		case NetworkConnect.HANDLER_ID_CONNECT_SUCCESS:
			mNetDialog.dismiss();
			// The send and receive sockets, the remote address and port, and whether this side
			// hosts are all read from the finished search and passed to the engine.
			EmuEngine.startNetplay(mNetConnect.getSendSocket(), mNetConnect.getRecvSocket(),
					mNetConnect.getRemoteAddress(), mNetConnect.getRemotePort(), mNetConnect.isServer());
			Toast.makeText(this, getString(R.string.msg_netplay_connected,
					mNetConnect.getRemoteAddress().getHostAddress()), Toast.LENGTH_LONG).show();
			break;

		case NetworkConnect.HANDLER_ID_CONNECT_FAIL:
			mNetDialog.dismiss();
			Toast.makeText(this, R.string.msg_netplay_failed, Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_main_netplay) {
			// Emulation is paused before the choice dialog so the game does not run on behind it.
			pauseEmulation();
			showNetplayDlg();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Stops a search still running and closes the sockets that no netplay took.
		if (mNetConnect != null) {
			mNetConnect.stop();
			mNetConnect.closeSocket();
			mNetDialog.dismiss();
			mNetConnect = null;
		}
		// This runs whether or not a search was ever started.
		EmuEngine.stopNetplay();
		super.onDestroy();
	}

	private void showNetplayDlg() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_netplay);
		builder.setMessage(R.string.msg_netplay_host_or_join);
		builder.setPositiveButton(R.string.button_host, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startNetplay(true);
			}
		});
		builder.setNegativeButton(R.string.button_join, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startNetplay(false);
			}
		});
		builder.show();
	}

	private void startNetplay(boolean server) {
		mNetDialog = new ProgressDialog(this);
		mNetDialog.setTitle(R.string.title_netplay);
		mNetDialog.setMessage(getString(R.string.msg_netplay_waiting));
		// Back and outside touches cannot dismiss the dialog, so its Cancel button is the only way
		// to end the wait.
		mNetDialog.setCancelable(false);
		// The search then ends with HANDLER_ID_CONNECT_FAIL.
		mNetDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mNetConnect.stop();
					}
				});
		mNetDialog.show();

		// Only the same game (the ROM's CRC) connects.
		mNetConnect = new NetworkConnect(this, mHandler, EmuDef.NETAPPNAME);
		if (server) {
			mNetConnect.startServer(EmuEngine.getCRC());
		} else {
			mNetConnect.startClient(EmuEngine.getCRC());
		}
	}
}
