package com.dormevex.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsneslite.R;

import java.util.Date;

/**
 * The emulator screen's view: draws the engine frame and the virtual pad of the activity's layout,
 * and turns touches into pad keys and button actions.
 */
public class EmuView extends View {
	/** Labels of EmuLayout's 16 items, by index. */
	public static final String[] ITEM_LABELS = {
			"D-pad", "A", "B", "L", "R", "SELECT", "START", "A+B",
			"MENU", "", "SAVE", "LOAD", "FF", "X", "Y", "Y+B"};

	/** Pad keys of each item; the D-pad's come from the touch's direction. */
	private static final int[] ITEM_KEYS = {
			0, 0x1, 0x2, 0x200, 0x100, 0x4, 0x8, 0x3,
			0, 0, 0, 0, 0, 0x400, 0x800, 0x802};
	/** Items 3 (L) and 4 (R). */
	private static final int LR_ITEMS = (1 << 3) | (1 << 4);
	private static final int COLOR_ITEM = Color.argb(0x80, 0x80, 0x80, 0x80);
	private static final int COLOR_PRESSED = Color.argb(0xC0, 0xFF, 0x80, 0x40);

	private final Paint mPaint = new Paint();
	private final Bitmap mFrame = Bitmap.createBitmap(
			EmuEngine.getBitmapWidth(0), EmuEngine.getBitmapHeight(0), Bitmap.Config.ARGB_8888);
	private int mPressedItems = 0;
	private int mLatchedItems = 0;
	private int mDPadKeys = 0;
	private boolean mToggleLR = false;
	private boolean mPad2Enabled = false;
	private boolean mAnimation = true;
	private int mVibrateLength = 0;
	private boolean mClockBattery = false;
	private String mClockText = "";
	private long mClockTime = 0;

	public EmuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Draws one layout item as a plain labelled shape in the given colour. */
	public static void drawItem(Canvas canvas, Paint paint, int index, Rect rect, int color) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		if (index == 0 || index == 8 || index == 9 || index >= 10 && index <= 12 || index == 5 || index == 6) {
			canvas.drawRect(rect, paint);
		} else {
			canvas.drawOval(rect.left, rect.top, rect.right, rect.bottom, paint);
		}
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.max(8, Math.min(rect.height() / 2f, rect.width() / 3f)));
		canvas.drawText(ITEM_LABELS[index], rect.exactCenterX(), rect.exactCenterY() + paint.getTextSize() / 3, paint);
	}

	public void setEnableToggleLR(boolean enable) {
		mToggleLR = enable;
		mLatchedItems = 0;
		invalidate();
	}

	public void setPad2Enabled(boolean enable) {
		mPad2Enabled = enable;
	}

	/** The virtual pad's keys, one bit a button, shifted to pad 2 when that is on. */
	public int getPadKeys() {
		final int items = getActiveItems();
		int keys = mDPadKeys;
		for (int i = 1; i < ITEM_KEYS.length; i++) {
			if ((items & (1 << i)) != 0) {
				keys |= ITEM_KEYS[i];
			}
		}
		return mPad2Enabled ? keys << 12 : keys;
	}

	/** The pressed items, with L and R as latched while they toggle. */
	private int getActiveItems() {
		return mToggleLR ? (mPressedItems & ~LR_ITEMS) | mLatchedItems : mPressedItems;
	}

	/** The activity's layout, laid out again when the view or the frame changed size. */
	private EmuLayout getLayout() {
		final EmuActivity activity = (EmuActivity) getContext();
		final EmuLayout layout = activity.mLayout;
		if (layout.isLayoutChanged(this)) {
			layout.updateLayout(activity, getWidth(), getHeight());
			// the saved layout may show the pad the controller dialog hid
			if (activity.mHideVPad) {
				layout.setVPadEnabled(false);
			}
			mAnimation = EmuPreferences.getBoolean(activity, R.string.pref_key_input_vpad_animation, true);
			mVibrateLength = EmuPreferences.getInt(activity, R.string.pref_key_input_vpad_vibrate_length, 0);
			mClockBattery = EmuPreferences.getBoolean(activity, R.string.pref_key_other_fullscreen, false)
					&& EmuPreferences.getBoolean(activity, R.string.pref_key_other_clock_battery, false);
		}
		return layout;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		getLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final EmuLayout layout = getLayout();
		canvas.drawColor(Color.BLACK);
		if (EmuEngine.isOpened()) {
			EmuEngine.render(mFrame);
			canvas.drawBitmap(mFrame, null, layout.getItemRect(9), null);
		}

		final int pressed = mAnimation ? getActiveItems() : 0;
		for (int i = 0; i < ITEM_LABELS.length; i++) {
			if (i != 9 && layout.isItemEnabled(i)) {
				drawItem(canvas, mPaint, i, layout.getItemRect(i),
						((pressed & (1 << i)) != 0) ? COLOR_PRESSED : COLOR_ITEM);
			}
		}

		if (mClockBattery) {
			final long now = System.currentTimeMillis();
			if (now - mClockTime >= 1000) {
				mClockTime = now;
				final Intent battery = getContext().registerReceiver(null,
						new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				mClockText = DateFormat.getTimeFormat(getContext()).format(new Date(now));
				// the system keeps the battery broadcast; a host without one shows the clock alone
				if (battery != null) {
					mClockText += "  " + battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
							/ battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100) + "%";
				}
			}
			final int unit = layout.getLayoutUnit();
			mPaint.setColor(Color.WHITE);
			mPaint.setTextAlign(Paint.Align.LEFT);
			mPaint.setTextSize(unit * 2);
			canvas.drawText(mClockText, unit, unit * 3, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final EmuLayout layout = getLayout();
		final int action = event.getActionMasked();
		int pressed = 0;
		int dpadKeys = 0;
		for (int p = 0; p < event.getPointerCount(); p++) {
			// a lifted pointer presses nothing any more
			if (action == MotionEvent.ACTION_CANCEL || p == event.getActionIndex()
					&& (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)) {
				continue;
			}
			final int x = (int) event.getX(p);
			final int y = (int) event.getY(p);
			for (int i = 0; i < ITEM_LABELS.length; i++) {
				final Rect rect = layout.getItemRect(i);
				if (layout.isItemEnabled(i) && rect.contains(x, y)) {
					pressed |= 1 << i;
					if (i == 0) {
						dpadKeys |= getDPadKeys(rect, x, y);
					}
				}
			}
		}

		final int down = pressed & ~mPressedItems;
		mPressedItems = pressed;
		mDPadKeys = dpadKeys;
		if (mToggleLR) {
			mLatchedItems ^= down & LR_ITEMS;
		}

		if (mVibrateLength > 0 && (down & ~(1 << 9)) != 0) {
			((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(mVibrateLength * 10);
		}

		final EmuActivity activity = (EmuActivity) getContext();
		if ((down & (1 << 8)) != 0) {
			activity.showPopupMenu();
		}
		// states and fast forward need a ROM
		if (EmuEngine.isOpened()) {
			if ((down & (1 << 10)) != 0) {
				activity.onKeyQuickSave();
			}
			if ((down & (1 << 11)) != 0) {
				activity.onKeyQuickLoad();
			}
			if ((down & (1 << 12)) != 0) {
				activity.onKeyFastForward();
			}
		}
		invalidate();
		return true;
	}

	/** Right, left, up and down by the touch's direction from the D-pad's centre; both near a diagonal. */
	private static int getDPadKeys(Rect rect, int x, int y) {
		final int dx = x - rect.centerX();
		final int dy = y - rect.centerY();
		int keys = 0;
		if (Math.abs(dx) * 2 > Math.abs(dy)) {
			keys |= (dx > 0) ? 0x10 : 0x20;
		}
		if (Math.abs(dy) * 2 > Math.abs(dx)) {
			keys |= (dy > 0) ? 0x80 : 0x40;
		}
		return keys;
	}
}
