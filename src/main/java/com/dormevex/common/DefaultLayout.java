package com.dormevex.common;

import android.graphics.Rect;

import com.dormevex.engine.EmuEngine;

/**
 * The default layout of the emulator's items and the arithmetic on their rects.<br>
 * Items: 0 D-pad, 1 A, 2 B, 3 L, 4 R, 5 Select, 6 Start, 7 A+B, 8 menu button, 9 game screen,
 * 10 quick save, 11 quick load, 12 fast forward, 13 X, 14 Y, 15 Y+B.<br>
 * Layout flags: 2 keep the default aspect ratio, 4 L/R buttons, 8 X/Y buttons.
 */
public class DefaultLayout {
	// Item sizes in layout units (8 dp) at pad size 0, by index. The game screen's comes from the engine.
	private final static int[] ITEM_WIDTHS = {14, 5, 5, 8, 8, 5, 5, 3, 5, 0, 6, 6, 6, 5, 5, 3};
	private final static int[] ITEM_HEIGHTS = {14, 5, 5, 4, 4, 3, 3, 3, 5, 0, 3, 3, 3, 5, 5, 3};

	// density and pad size of the last default layout; the game screen keeps clear of that pad.
	private float mDensity = 1.0f;
	private int mVPadSize = 0;

	protected boolean flagOn(int flags, int bit) {
		return (flags & bit) != 0;
	}

	/**
	 * Fills |rects| (16 entries) with the default layout of a |width| x |height| view, creating the
	 * entries that are null. Items turned off by |layoutFlags| get empty rects.
	 */
	protected void getDefaultLayout(Rect[] rects, int width, int height, float density, float frameScale,
			int aspectRatio, int vpadSize, int layoutFlags) {
		mDensity = density;
		mVPadSize = vpadSize;
		for (int i = 0; i < rects.length; i++) {
			if (rects[i] == null) {
				rects[i] = new Rect();
			}
			rects[i].set(getItemDefaultSize(i, vpadSize, density, layoutFlags));
		}
		boolean landscape = width > height;
		int unit = (int) (8 * density);
		// the pad keeps to the layout unit's grid, so trim() leaves it in place
		int right = width / unit * unit;
		int bottom = height / unit * unit;

		// the game screen: at the top in portrait, centred between the pad's columns in landscape
		Rect area = getGameArea(width, height, layoutFlags);
		rects[9].set(getGameFrameSize(width, height, frameScale, aspectRatio, layoutFlags));
		rects[9].offsetTo(area.centerX() - rects[9].width() / 2, landscape ? area.centerY() - rects[9].height() / 2 : 0);

		// the menu button at the top right
		rects[8].offsetTo(width - rects[8].width(), 0);

		// the D-pad at the bottom left
		rects[0].offsetTo(0, bottom - rects[0].height());

		// the diamond at the bottom right: X on top, Y left, A right, B below
		int button = rects[1].width();
		int left = right - 3 * button;
		int top = bottom - 3 * button;
		rects[13].offsetTo(left + button, top);
		rects[14].offsetTo(left, top + button);
		rects[1].offsetTo(left + 2 * button, top + button);
		rects[2].offsetTo(left + button, top + 2 * button);
		getCustomABYB(rects[1], rects[2], rects[7]);
		getCustomABYB(rects[14], rects[2], rects[15]);

		// L and R at the upper corners of the pad area: below the menu button in landscape, on top
		// of the pad's band in portrait
		int padTop = landscape ? rects[8].bottom : area.bottom;
		rects[3].offsetTo(0, padTop);
		rects[4].offsetTo(right - rects[4].width(), padTop);

		// quick save, quick load and fast forward in a row: at the top centre in landscape, between
		// L and R in portrait
		int x = right / 2 - rects[10].width() * 3 / 2;
		for (int i = 10; i <= 12; i++) {
			rects[i].offsetTo(x, landscape ? 0 : padTop);
			x += rects[i].width();
		}

		// Select and Start at the bottom centre
		rects[5].offsetTo(right / 2 - rects[5].width(), bottom - rects[5].height());
		rects[6].offsetTo(right / 2, bottom - rects[6].height());

		// the rest keeps to the grid too, where loadLayout() trims it to
		for (int i = 0; i < rects.length; i++) {
			trim(rects[i], unit, i);
		}
	}

	/**
	 * The game screen's size in a |width| x |height| view, clear of the pad of the last default
	 * layout.<br>
	 * |frameScale|: -1 the largest size that fits, else the frame multiplied (kept inside).<br>
	 * |aspectRatio|: 0 keep the frame's ratio, 1 stretch to fill, 2 4:3.
	 */
	protected Rect getGameFrameSize(int width, int height, float frameScale, int aspectRatio, int layoutFlags) {
		Rect area = getGameArea(width, height, layoutFlags);
		int mode = flagOn(layoutFlags, 2) ? 1 : 0;
		float frameWidth = EmuEngine.getBitmapWidth(mode);
		float frameHeight = EmuEngine.getBitmapHeight(mode);
		if (aspectRatio == 1) {
			frameWidth = area.width();
			frameHeight = area.height();
		} else if (aspectRatio == 2) {
			frameWidth = frameHeight * 4 / 3;
		}
		float scale = Math.min(area.width() / frameWidth, area.height() / frameHeight);
		if (frameScale > 0) {
			scale = Math.min(scale, frameScale);
		}
		return new Rect(0, 0, (int) (frameWidth * scale), (int) (frameHeight * scale));
	}

	/**
	 * The area the game screen may take: in landscape the view less the pad's columns at both
	 * sides, in portrait the view above the pad's band.
	 */
	private Rect getGameArea(int width, int height, int layoutFlags) {
		int unit = (int) (8 * mDensity);
		Rect dpad = getItemDefaultSize(0, mVPadSize, mDensity, layoutFlags);
		int diamond = 3 * getItemDefaultSize(1, mVPadSize, mDensity, layoutFlags).width();
		Rect area = new Rect(0, 0, width, height);
		if (width > height) {
			area.right = width / unit * unit;
			area.inset(Math.max(dpad.width(), diamond), 0);
		} else {
			// the band holds the row of L, R and the quick buttons above the D-pad and the diamond
			int row = Math.max(getItemDefaultSize(3, mVPadSize, mDensity, layoutFlags).height(),
					getItemDefaultSize(10, mVPadSize, mDensity, layoutFlags).height());
			area.bottom = height / unit * unit - row - Math.max(dpad.height(), diamond);
		}
		return area;
	}

	/**
	 * An item's default size in pixels. The pad grows with |vpadSize| (0, 1, 2); the menu button
	 * and the quick buttons do not. L/R and X/Y (with Y+B) are empty when their flag is off.
	 */
	protected Rect getItemDefaultSize(int index, int vpadSize, float density, int layoutFlags) {
		if (index == 9) {
			int mode = flagOn(layoutFlags, 2) ? 1 : 0;
			return new Rect(0, 0, (int) (EmuEngine.getBitmapWidth(mode) * density), (int) (EmuEngine.getBitmapHeight(mode) * density));
		}
		if ((index == 3 || index == 4) && !flagOn(layoutFlags, 4)
				|| (index == 13 || index == 14 || index == 15) && !flagOn(layoutFlags, 8)) {
			return new Rect();
		}
		int unit = (int) (8 * density);
		int quarters = (index == 8 || index >= 10 && index <= 12) ? 4 : 4 + vpadSize;
		return new Rect(0, 0, ITEM_WIDTHS[index] * quarters / 4 * unit, ITEM_HEIGHTS[index] * quarters / 4 * unit);
	}

	/**
	 * Puts the combo button |out| between |first| and |second|: half the smaller button, centred
	 * between their centres. It is empty when either button is.
	 */
	protected void getCustomABYB(Rect first, Rect second, Rect out) {
		int width = Math.min(first.width(), second.width()) / 2;
		int height = Math.min(first.height(), second.height()) / 2;
		int left = (first.centerX() + second.centerX()) / 2 - width / 2;
		int top = (first.centerY() + second.centerY()) / 2 - height / 2;
		out.set(left, top, left + width, top + height);
	}

	/**
	 * Snaps the rect's edges to the nearest multiple of |unit|. The menu button (8) keeps its corner
	 * and the game screen (9) its frame size, so both are left as they are.
	 */
	protected void trim(Rect rect, int unit, int index) {
		if (index == 8 || index == 9) {
			return;
		}
		rect.set(snap(rect.left, unit), snap(rect.top, unit), snap(rect.right, unit), snap(rect.bottom, unit));
	}

	private static int snap(int value, int unit) {
		return Math.round((float) value / unit) * unit;
	}

	/**
	 * Moves a rect that sticks out of the |width| x |height| view back inside. One larger than the
	 * view keeps its left and top edges.
	 */
	protected void reviseRect(int width, int height, Rect rect) {
		if (rect.right > width) {
			rect.offset(width - rect.right, 0);
		}
		if (rect.bottom > height) {
			rect.offset(0, height - rect.bottom);
		}
		if (rect.left < 0) {
			rect.offset(-rect.left, 0);
		}
		if (rect.top < 0) {
			rect.offset(0, -rect.top);
		}
	}

	/**
	 * Follows a change of the view's width from |savedSize| (0: nothing saved) to |size|: items in
	 * the right third move by the difference, so they keep their distance from the right edge,
	 * items in the middle third by half of it, so they stay centred. The menu button (8) is left to
	 * the caller, which pins it to the top right. |unit| is not needed: the caller trims afterwards.
	 */
	protected void reviseWidth(int size, int savedSize, int unit, Rect[] rects) {
		for (int i = 0; i < rects.length; i++) {
			if (i != 8) {
				rects[i].offset(getShift(rects[i].centerX(), size, savedSize), 0);
			}
		}
	}

	/** As reviseWidth(), for the height: items in the bottom third keep their distance from the bottom. */
	protected void reviseHeight(int size, int savedSize, int unit, Rect[] rects) {
		for (int i = 0; i < rects.length; i++) {
			if (i != 8) {
				rects[i].offset(0, getShift(rects[i].centerY(), size, savedSize));
			}
		}
	}

	private static int getShift(int center, int size, int savedSize) {
		if (savedSize == 0) {
			return 0;
		}
		if (center * 3 >= savedSize * 2) {
			return size - savedSize;
		}
		if (center * 3 > savedSize) {
			return (size - savedSize) / 2;
		}
		return 0;
	}
}
