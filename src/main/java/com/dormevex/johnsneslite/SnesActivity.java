/*
 * Shows a controller settings dialog with seven checkboxes: hide the virtual pad, four turbo
 * options, toggle-LR and second pad. Each checkbox reads its state from the inherited fields and
 * applies a change at once, without waiting for OK.
 */
package com.dormevex.johnsneslite;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dormevex.engine.EmuEngine;
import com.dormevex.network.NetEmuActivity;

public class SnesActivity extends NetEmuActivity {

	@Override
	protected void showControllerDlg() {
		// Nothing is shown until the engine has a ROM open.
		if (!EmuEngine.isOpened()) {
			return;
		}

		// Each turbo option covers a pair of bits in mTurboKeyState; it shows as checked if either
		// bit is set, and toggling sets or clears both.
		final boolean turbo1Enabled = (mTurboKeyState & 0x1001) != 0;
		final boolean turbo2Enabled = (mTurboKeyState & 0x2002) != 0;
		final boolean turbo3Enabled = (mTurboKeyState & 0x400400) != 0;
		final boolean turbo4Enabled = (mTurboKeyState & 0x800800) != 0;
		// The order must match the entries of title_array_controller_settings and the which cases
		// 0 to 6 below.
		final boolean[] checked = {
				mHideVPad,
				turbo1Enabled,
				turbo2Enabled,
				turbo3Enabled,
				turbo4Enabled,
				mToggleLR,
				mPad2Enabled};

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_main_controller);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.setMultiChoiceItems(R.array.title_array_controller_settings, checked,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						switch (which) {
						case 0:
							mHideVPad = isChecked;
							setVPadEnabled(!mHideVPad);
							break;

						case 1:
							if (isChecked) {
								mTurboKeyState |= 0x1001;
							} else {
								mTurboKeyState &= ~0x1001;
							}
							// Every turbo change sends the whole mask to setTurbo, not just the
							// changed pair.
							setTurbo(mTurboKeyState);
							break;

						case 2:
							if (isChecked) {
								mTurboKeyState |= 0x2002;
							} else {
								mTurboKeyState &= ~0x2002;
							}
							setTurbo(mTurboKeyState);
							break;

						case 3:
							if (isChecked) {
								mTurboKeyState |= 0x400400;
							} else {
								mTurboKeyState &= ~0x400400;
							}
							setTurbo(mTurboKeyState);
							break;

						case 4:
							if (isChecked) {
								mTurboKeyState |= 0x800800;
							} else {
								mTurboKeyState &= ~0x800800;
							}
							setTurbo(mTurboKeyState);
							break;

						case 5:
							mToggleLR = isChecked;
							mView.setEnableToggleLR(mToggleLR);
							break;

						case 6:
							mPad2Enabled = isChecked;
							mView.setPad2Enabled(mPad2Enabled);
							break;
						}
					}
				});
		builder.show();
	}
}
