package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.dormevex.johnsneslite.EmuDef;
import com.dormevex.johnsneslite.R;

/**
 * Edits the emulator layout of one orientation. The "Orientation" extra is 1 for portrait and 0
 * for landscape.
 */
public class EditLayoutActivity extends Activity {
	// The game screen is drawn first, so the buttons over it stay on top and are hit first.
	private static final int[] DRAW_ORDER = {9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15};

	private EmuLayout mLayout = null;
	private EditView mView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean portrait = (getIntent().getIntExtra("Orientation", 1) == 1);
		setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setTitle(portrait ? R.string.title_edit_layout_portrait : R.string.title_edit_layout_landscape);

		mLayout = new EmuLayout(this, EmuDef.LAYOUT_FLAGS);
		mLayout.init(getResources().getDisplayMetrics().density);
		mView = new EditView(this);
		setContentView(mView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_layout, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_edit_vpad).setChecked(mLayout.isVpadEnabled());
		menu.findItem(R.id.menu_edit_quick_save).setChecked(mLayout.isQuickSaveEnabled());
		menu.findItem(R.id.menu_edit_quick_load).setChecked(mLayout.isQuickLoadEnabled());
		menu.findItem(R.id.menu_edit_fastforward).setChecked(mLayout.isFastForwardEnabled());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_edit_vpad) {
			mLayout.setVPadEnabled(!mLayout.isVpadEnabled());
		} else if (id == R.id.menu_edit_quick_save) {
			mLayout.setQuickSaveEnabled(!mLayout.isQuickSaveEnabled());
		} else if (id == R.id.menu_edit_quick_load) {
			mLayout.setQuickLoadEnabled(!mLayout.isQuickLoadEnabled());
		} else if (id == R.id.menu_edit_fastforward) {
			mLayout.setFastForwardEnabled(!mLayout.isFastForwardEnabled());
		} else if (id == R.id.menu_edit_pad_size) {
			showPadSizeDialog();
		} else if (id == R.id.menu_edit_default) {
			mLayout.restoreDefault(this, mLayout.getVPadSize());
		} else if (id == R.id.menu_edit_save) {
			mLayout.saveLayout(this);
			finish();
		} else {
			return super.onOptionsItemSelected(item);
		}
		mView.invalidate();
		return true;
	}

	private void showPadSizeDialog() {
		// The pad size values are 0, 1 and 2, the same as the list positions.
		new AlertDialog.Builder(this)
				.setTitle(R.string.menu_edit_pad_size)
				.setSingleChoiceItems(R.array.entries_vpad_size, mLayout.getVPadSize(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mLayout.restoreDefault(EditLayoutActivity.this, which);
						mView.invalidate();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.show();
	}

	private class EditView extends View {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// index of the dragged item, or -1.
		private int mDragItem = -1;
		private float mLastX = 0;
		private float mLastY = 0;

		public EditView(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			mLayout.updateLayout(EditLayoutActivity.this, w, h);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			for (int i : DRAW_ORDER) {
				// hidden items are dimmed, so they can still be moved and shown again.
				EmuView.drawItem(canvas, mPaint, i, mLayout.getItemRect(i), mLayout.isItemEnabled(i) ? Color.rgb(0x40, 0x80, 0xc0) : Color.argb(0x60, 0x80, 0x80, 0x80));
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDragItem = -1;
				for (int n = DRAW_ORDER.length - 1; n >= 0; n--) {
					int i = DRAW_ORDER[n];
					// The layout places A+B, Y+B and the menu button itself.
					if (i == 7 || i == 8 || i == 15) {
						continue;
					}
					if (mLayout.getItemRect(i).contains((int)x, (int)y)) {
						mDragItem = i;
						break;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDragItem < 0) {
					break;
				}
				mLayout.getItemRect(mDragItem).offset((int)x - (int)mLastX, (int)y - (int)mLastY);
				// A+B and Y+B follow the buttons they are made from.
				if (mDragItem == 1 || mDragItem == 2) {
					mLayout.updateAB();
				}
				if (mDragItem == 14 || mDragItem == 2) {
					mLayout.updateYB();
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragItem = -1;
				break;
			}
			mLastX = x;
			mLastY = y;
			return true;
		}
	}
}
