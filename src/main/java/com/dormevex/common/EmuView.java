package com.dormevex.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * SKELETON: the emulator screen's view.
 */
public class EmuView extends View {
	/** Labels of EmuLayout's 16 items, by index. */
	public static final String[] ITEM_LABELS = {
			"D-pad", "A", "B", "L", "R", "SELECT", "START", "A+B",
			"MENU", "", "SAVE", "LOAD", "FF", "X", "Y", "Y+B"};

	public EmuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Draws one layout item as a plain labelled shape in the given colour. */
	public static void drawItem(Canvas canvas, Paint paint, int index, Rect rect, int color) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		if (index == 0 || index == 8 || index >= 10 && index <= 12 || index == 5 || index == 6) {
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
	}

	public void setPad2Enabled(boolean enable) {
	}

	/** The virtual pad's keys (design.md bits), shifted to pad 2 when that is on. */
	public int getPadKeys() {
		return 0;
	}
}
