package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsneslite.R;

/**
 * A layout of emulator's UI.
 *
 */
public class EmuLayout extends DefaultLayout {
	/**
	 * shared preference key for each entry.
	 * public final static int PREF_XXX is resource id of the key.
	 * DEF_XXX (protected final static) is the value if the key is not found in preference.
	 */
	protected final static boolean DEF_VPAD_ENABLE_AB = true;
	public final static int PREF_VPAD_ENABLE_AB = R.string.pref_key_input_vpad_enable_ab;
	protected final static boolean DEF_VPAD_ENABLE_YB = true;
	public final static int PREF_VPAD_ENABLE_YB = R.string.pref_key_input_vpad_enable_yb;
	protected final static int DEF_VPAD_SIZE_LANDSCAPE = 0;
	protected final static int DEF_VPAD_SIZE_PORTRAIT = 0;
	public final static int PREF_VPAD_SIZE_LANDSCAPE = R.string.pref_key_input_vpad_size_landscape;
	public final static int PREF_VPAD_SIZE_PORTRAIT = R.string.pref_key_input_vpad_size_portrait;
	protected final static float DEF_FRAME_SCALE = -1;
	public final static int PREF_FRAME_SCALE = R.string.pref_key_graphics_frame_size;
	protected final static int DEF_ASPECT_RATIO = 0;
	public final static int PREF_ASPECT_RATIO = R.string.pref_key_graphics_aspect_ratio;
	
	private float mDensity = 1.0f;
	/**
	 * Starts as 8 because mDensity is still 1.0 here; init() recomputes it once the real display
	 * density is known.
	 */
	private int mLayoutUnit = (int)(8 * mDensity);

	private int mLayoutFlags = 0;
	private boolean mKeepDefaultAspectRatio = false;
	private boolean mLREnabled = false;
	private boolean mXYEnabled = false;
	// virtual pad size in portrait.
	private int mPadSizePortrait = 0;
	// virtual pad size in landscape.
	private int mPadSizeLandscape = 0;
	private boolean mABEnabled = true;
	private float mFrameScale = -1;
	private int mAspectRatio = 0;
	private boolean mYBEnabled = true;
	private WindowManager mWindowManager = null;
	private int mVirtualPadTop = 0;

	private boolean mVPadEnabled = true;
	private boolean mQuickSaveEnabled = true;
	private boolean mQuickLoadEnabled = true;
	private boolean mFastForwardEnabled = true;

	private boolean mRestrictionEnabled = false;

	// view width. It can be variable.
	private int mWidth = 0;
	// view height. It can be variable.
	private int mHeight = 0;

	// Bitmap's |width| attribute.
	private int mFrameWidth = 0;
	// Bitmap's |height| attribute.
	private int mFrameHeight = 0;

	private Rect[] mCurrentRects = new Rect[16];

	/**
	 * Constructor
	 * @param activity: activity of this application.
	 * @param layoutFlags: layout flags.
	 */
	public EmuLayout(Activity activity, int layoutFlags) {
		// Preference values are read before the flags are applied. Neither step reads what the
		// other sets.
		loadPreferences(activity);

		mLayoutFlags = layoutFlags;
		// The layout flags, not preferences, decide L/R, X/Y and whether the frame keeps its
		// default aspect ratio. mLayoutFlags is kept so that later default-layout calls get the
		// same flags.
		mLREnabled = flagOn(layoutFlags, 4);
		mKeepDefaultAspectRatio = flagOn(layoutFlags, 2);
		mXYEnabled = flagOn(layoutFlags, 8);

		mWindowManager = activity.getWindowManager();
	}

	/**
	 * If true, quick save, quick load and fast forward are disabled when the layout is loaded.
	 * @param enabled
	 */
	public void setRestrictionEnabled(boolean enabled) {
		mRestrictionEnabled = enabled;
	}

	/**
	 * Get display density.
	 * @return display density.
	 */
	public float getDensity() {
		return mDensity;
	}

	/**
	 * Get width of available display aread for this application.
	 * @return returns widht of available display area of this application. In pixels.
	 */
	public int getWidth() {
		return mWidth;
	}

	/**
	 * Get height of available display aread for this application.
	 * @return returns height of available display area of this application. In pixels.
	 */
	public int getHeight() {
		return mHeight;
	}

	/**
	 * Is L and R Key available? It is given by the layout flags.
	 * @return L and R key enabled or disabled.
	 */
	public boolean isLREnabled() {
		return mLREnabled;
	}
	
	public boolean isXYEnabled() {
		return mXYEnabled;
	}
	
	/**
	 * Is A and B Key available? If it is true, shraed preference's PREF_VPAD_ENABLE_AB value is true.
	 * @return A and B key enabled or disabled.
	 */
	public boolean isABEnabled() {
		return mABEnabled;
	}

	/**
	 * Returns virtual pad's top position. It is always zero.
	 * @return virtual pad's top position.
	 */
	public int getVirtualPadTop() {
		return mVirtualPadTop;
	}

	/**
	 * renturns |mLayoutUnit|, 8 pixels scaled by display density.
	 * @return mLayoutUnit
	 */
	public int getLayoutUnit() {
		return mLayoutUnit;
	}

	/**
	 * Get current virtual pad size for the current orientation.
	 * @return current virtual pad size
	 */
	public int getVPadSize() {
		return (isLandscape() ? mPadSizeLandscape : mPadSizePortrait);
	}
	/**
	 * Get current orientation.<br>
	 * |width| is larger than |height| ? landscape : portrait;
	 * @return current orientation.
	 */
	public boolean isLandscape() {
		return (mWidth > mHeight);
	}

	/**
	 * Is virtual pad enabled?(show or hide)
	 * @return is virtual pad enabled?
	 */
	public boolean isVpadEnabled() {
		return mVPadEnabled;
	}

	/**
	 * Is quick save enabled?
	 * @return is quick save enabled?
	 */
	public boolean isQuickSaveEnabled() {
		return mQuickSaveEnabled;
	}

	/**
	 * Is quick load enabled?
	 * @return is quick load enabled?
	 */
	public boolean isQuickLoadEnabled() {
		return mQuickLoadEnabled;
	}

	/**
	 * Is fast forward key enabled?
	 * @return is fast forward key enabled?
	 */
	public boolean isFastForwardEnabled() {
		return mFastForwardEnabled;
	}

	/**
	 * Set virtual pad enabled/disabled.
	 * @param vPadEnabled: If true, virtual pad is visible and acceptable.
	 */
	public void setVPadEnabled(boolean vPadEnabled) {
		mVPadEnabled = vPadEnabled;
	}

	/**
	 * Set quick save enabled/disabled.
	 * @param quickSaveEnabled: If true, quick save menu is visible and acceptable.
	 */
	public void setQuickSaveEnabled(boolean quickSaveEnabled) {
		mQuickSaveEnabled = quickSaveEnabled;
	}

	/**
	 * Set quick load enabled/disabled.
	 * @param quickLoadEnabled: If true, quick load menu is visible and acceptable.
	 */
	public void setQuickLoadEnabled(boolean quickLoadEnabled) {
		mQuickLoadEnabled = quickLoadEnabled;
	}

	/**
	 * Set fast forward key enabled/disabled.
	 * @param fastForwardEnabled: If true, fast forward key is visible and acceptable.
	 */
	public void setFastForwardEnabled(boolean fastForwardEnabled) {
		mFastForwardEnabled = fastForwardEnabled;
	}
	

	/**
	 * Is Y(B) key enabled (visible and acceptable)?
	 * @return is Y(B) key enabled?
	 */
	public boolean isYBEnabled() {
		// Both the Y(B) preference and the X/Y layout flag must be on. With the flag off, the
		// preference has no effect.
		return mYBEnabled && mXYEnabled;
	}
	
//////////////////////////////////////////
// for Edit Layout
//////////////////////////////////////////
	/**
	 * get item's position rect.<p>
	 * This function is useful for Edit Layout UI.
	 * @param index index of item
	 * @return The Rect of item. If index is out of range, at return value is null.
	 */
	public Rect getItemRect(int index) {
		// Only indexes at or past the array length return null. Entries inside the range are
		// returned as stored.
		if (index >= mCurrentRects.length) {
			return null;
		}
		return mCurrentRects[index];
	}

	public boolean isItemEnabled(int index) {
		// Items 8 and 9 are always enabled. Item 7 also needs the A/B preference, and item 15
		// needs the X/Y flag and the Y(B) preference. Unlisted indexes are disabled.
		switch (index) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 13:
		case 14:
			return mVPadEnabled;
		case 7:
			return mVPadEnabled && mABEnabled;
		case 8:
			return true;
		case 9:
			return true;
		case 10:
			return mQuickSaveEnabled;
		case 11:
			return mQuickLoadEnabled;
		case 12:
			return mFastForwardEnabled;
		case 15:
			return mVPadEnabled && mXYEnabled && mYBEnabled;
		}
		return false;
	}
	
	/**
	 * initialize layout engine with current display.
	 * @param density: display density. see |getResources().getDisplayMetrics().density;|
	 */
	public void init(float density) {
		mDensity = density;
		mLayoutUnit = (int)(8 * mDensity);
		
		// Zeroing the size makes isLayoutChanged() report a change for any non-empty view, so the
		// first real size always triggers a layout.
		mWidth = mHeight = 0;

		// Mode 1 asks the engine for the frame size at the default aspect ratio. The same mode is
		// used wherever the frame size is read, so the values can be compared.
		mFrameWidth = EmuEngine.getBitmapWidth(mKeepDefaultAspectRatio ? 1 : 0);
		mFrameHeight = EmuEngine.getBitmapHeight(mKeepDefaultAspectRatio ? 1 : 0);
	}

	public void uninit() {
	}
	
	/**
	 * reset shared preference values.
	 * @param context
	 */
	static public void setDefaultPreferences(Context context) {
		EmuPreferences.setDefBoolean(context, PREF_VPAD_ENABLE_AB, DEF_VPAD_ENABLE_AB);
		EmuPreferences.setDefInt(context, PREF_VPAD_SIZE_LANDSCAPE, DEF_VPAD_SIZE_LANDSCAPE);
		EmuPreferences.setDefInt(context, PREF_VPAD_SIZE_PORTRAIT, DEF_VPAD_SIZE_PORTRAIT);
		EmuPreferences.setDefFloat(context, PREF_FRAME_SCALE, DEF_FRAME_SCALE);
		EmuPreferences.setDefInt(context, PREF_ASPECT_RATIO, DEF_ASPECT_RATIO);
		EmuPreferences.setDefBoolean(context, PREF_VPAD_ENABLE_YB, DEF_VPAD_ENABLE_YB);
	}

	/**
	 * load preference values and overwriting to current member variables.
	 * @param context
	 */
	public void loadPreferences(Context context) {
		mABEnabled = EmuPreferences.getBoolean(context, PREF_VPAD_ENABLE_AB, DEF_VPAD_ENABLE_AB);
		mPadSizeLandscape = EmuPreferences.getInt(context, PREF_VPAD_SIZE_LANDSCAPE, DEF_VPAD_SIZE_LANDSCAPE);
		mPadSizePortrait = EmuPreferences.getInt(context, PREF_VPAD_SIZE_PORTRAIT, DEF_VPAD_SIZE_PORTRAIT);
		mFrameScale = EmuPreferences.getFloat(context, PREF_FRAME_SCALE, DEF_FRAME_SCALE);
		mAspectRatio = EmuPreferences.getInt(context, PREF_ASPECT_RATIO, DEF_ASPECT_RATIO);
		mYBEnabled = EmuPreferences.getBoolean(context, PREF_VPAD_ENABLE_YB, DEF_VPAD_ENABLE_YB);
	}

	/**
	 * Is this engine need to reset current layout?<br>
	 * Compares the frame size and the view size with the current ones.<br>
	 * If any of these values differ, it returns true.
	 * @param view: resized view.
	 * @return is layout changed ?
	 */
	public boolean isLayoutChanged(View view) {
		// A change in the engine's frame size forces a relayout even when the view size is
		// unchanged.
		if (mFrameWidth != EmuEngine.getBitmapWidth(mKeepDefaultAspectRatio ? 1 : 0) || mFrameHeight != EmuEngine.getBitmapHeight(mKeepDefaultAspectRatio ? 1 : 0)) {
			return true;
		}
		
		int width = view.getWidth();
		int height = view.getHeight();
		if (width != mWidth || height != mHeight) {
			return true;
		}
		return false;
	}
	/**
	 * calculate the default layout into |rects| with the current size and preferences.
	 */
	private void getDefault(Context context, Rect[] rects) {
		// Picks the pad size for the orientation implied by mWidth and mHeight, so those must be
		// set before calling this.
		int vpadSize = (isLandscape() ? mPadSizeLandscape : mPadSizePortrait);
		// Default Layout
		getDefaultLayout(rects, mWidth, mHeight, mDensity, mFrameScale, mAspectRatio, vpadSize, mLayoutFlags);
	}

	
	/**
	 * reset current layout, and generate new layout.<br>
	 * A. reload shared preference values.<br>
	 * B. calculate the default layout.<br>
	 * C. apply the saved layout.
	 * 
	 * @param context
	 * @param width
	 * @param height
	 */
	public void updateLayout(Context context, int width, int height) {
		// Width and height go first because isLandscape() and getDefault() depend on them.
		mWidth = width;
		mHeight = height;
		mFrameWidth = EmuEngine.getBitmapWidth(mKeepDefaultAspectRatio ? 1 : 0);
		mFrameHeight = EmuEngine.getBitmapHeight(mKeepDefaultAspectRatio ? 1 : 0);

		// Preferences are reloaded so that defaults use the current pad size, frame scale and
		// aspect ratio.
		loadPreferences(context);

		// initialize mCurrentRects.
		getDefault(context, mCurrentRects);
		
		// Must run after getDefault(). The saved layout is applied on top of the default rects and
		// falls back to them.
		loadLayout(context);
	}

	/**
	 * reset default values.<br>
	 * calls getDefault() and resets |mVPadEnabled|, |mQuickSaveEnabled|, |mQuickLoadEnabled| and |mFastForwardEnabled| to default.
	 * @param context
	 * @param vpadSize
	 */
	public void restoreDefault(Context context, int vpadSize) {
		// Only the current orientation's pad size changes. It is not written to preferences until
		// saveLayout().
		if (isLandscape()) {
			mPadSizeLandscape = vpadSize;
		} else {
			mPadSizePortrait = vpadSize;
		}
		mVPadEnabled = true;
		mQuickSaveEnabled = true;
		mQuickLoadEnabled = true;
		mFastForwardEnabled = true;

		getDefault(context, mCurrentRects);
	}

	public void updateAB() {
		// Rect 7 is recomputed from rects 1 and 2, so it has to follow any change to either one.
		getCustomABYB(mCurrentRects[1], mCurrentRects[2], mCurrentRects[7]);
		trim(mCurrentRects[7], mLayoutUnit, 7);
	}

	public void updateYB() {
		// Rect 15 depends on rects 14 and 2 in the same way.
		getCustomABYB(mCurrentRects[14], mCurrentRects[2], mCurrentRects[15]);
		trim(mCurrentRects[15], mLayoutUnit, 15);
	}
	
	/**
	 * resize mCurrentRects with each resource's default size.
	 * @param resizeItem : index of item.
	 * @param vpadSize: virtual pad size for resize default size.
	 */
	public void setSize(int resizeItem, int vpadSize) {
		Rect defaultRect = getItemDefaultSize(resizeItem, vpadSize, mDensity, mLayoutFlags);

		// the menu button stays at the top right corner
		if (resizeItem == 8) {
			// Item 8 keeps its default size and is pinned to the top-right corner of the current
			// width. It is not trimmed.
			mCurrentRects[resizeItem].left = (mWidth - defaultRect.width());
			mCurrentRects[resizeItem].top = 0;
			mCurrentRects[resizeItem].right = mWidth;
			mCurrentRects[resizeItem].bottom = defaultRect.height();

		} else {
			mCurrentRects[resizeItem].right = mCurrentRects[resizeItem].left + defaultRect.width();
			mCurrentRects[resizeItem].bottom = mCurrentRects[resizeItem].top + defaultRect.height();

			trim(mCurrentRects[resizeItem], mLayoutUnit, resizeItem);
		}

		// Item 2 feeds both derived rects, so resizing it refreshes both A/B and Y(B).
		if (resizeItem == 1 || resizeItem == 2) {
			updateAB();
		}

		if (resizeItem == 14 || resizeItem == 2) {
			updateYB();
		}
	}

	/**
	 * saves current layout.<p>
	 * A. saves the position and size of each items to shared preference.<br>
	 * B. saves display size(with screen size).<br>
	 * C. saves VPadSize(with screen mode).
	 * @param context
	 */
	public void saveLayout(Context context) {
		Point displaySize = getDisplaySize();
		LayoutPreferences.LayoutSettings newSettings = new LayoutPreferences.LayoutSettings();
		newSettings.displayWidth = displaySize.x;
		newSettings.displayHeight = displaySize.y;
		newSettings.width = mWidth;
		newSettings.height = mHeight;
		newSettings.baseVPadSize = getVPadSize();
		newSettings.screenScale = mFrameScale;
		newSettings.screenAspectRatio = mAspectRatio;
		newSettings.vpadEnabled = mVPadEnabled;
		newSettings.quickSaveEnabled = mQuickSaveEnabled;
		newSettings.quickLoadEnabled = mQuickLoadEnabled;
		newSettings.fastForwardEnabled = mFastForwardEnabled;
		// The settings hold the live rect array.
		newSettings.rects = mCurrentRects;
		
		LayoutPreferences.save(context, isLandscape(), newSettings);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (isLandscape()) {
			// The pad size is stored as a string, and only for the current orientation. commit()
			// writes synchronously.
			pref.edit().putString(context.getString(PREF_VPAD_SIZE_LANDSCAPE), "" + mPadSizeLandscape).commit();
		} else {
			pref.edit().putString(context.getString(PREF_VPAD_SIZE_PORTRAIT), "" + mPadSizePortrait).commit();
		}

	}

	public void loadLayout(Context context) {
		// load saved mCurrentRects

		LayoutPreferences.LayoutSettings tmpSettings = new LayoutPreferences.LayoutSettings();
		// Later steps read mCurrentRects, not tmpSettings.rects, so saved positions take effect
		// only through this shared array. The default rects already in it are what remain for
		// anything not loaded.
		tmpSettings.rects = mCurrentRects;
		LayoutPreferences.load(context, isLandscape(), tmpSettings);
		
		mVPadEnabled = tmpSettings.vpadEnabled;
		mQuickSaveEnabled = tmpSettings.quickSaveEnabled;
		mQuickLoadEnabled = tmpSettings.quickLoadEnabled;
		mFastForwardEnabled = tmpSettings.fastForwardEnabled;
		// Restriction overrides whatever was saved. The saved flags are left unchanged.
		if (mRestrictionEnabled) {
			mQuickSaveEnabled = false;
			mQuickLoadEnabled = false;
			mFastForwardEnabled = false;
		}

		// display size change detection.
		Point displaySize = getDisplaySize();
		// A saved size of 0 means it was never recorded, for example where getDisplaySize()
		// returns (0, 0). Scaling is then skipped.
		if (tmpSettings.displayWidth != 0 && tmpSettings.displayHeight != 0) {
			// Scales only when both dimensions changed. The width ratio is used for both axes. For
			// example, saved width 1080 and current width 1440 give 1.333, so left 300 becomes
			// 400.
			if (tmpSettings.displayWidth != displaySize.x && tmpSettings.displayHeight != displaySize.y) {
				float scale = 1.0f * displaySize.x / tmpSettings.displayWidth;

				for (int i = 0; i < mCurrentRects.length; i++) {
					mCurrentRects[i].left = (int) (mCurrentRects[i].left * scale);
					mCurrentRects[i].right = (int) (mCurrentRects[i].right * scale);
					mCurrentRects[i].top = (int) (mCurrentRects[i].top * scale);
					mCurrentRects[i].bottom = (int) (mCurrentRects[i].bottom * scale);
				}
				// The saved view size is scaled too, so that reviseWidth() and reviseHeight() below
				// do not move the already scaled rects a second time.
				tmpSettings.width = (int) (tmpSettings.width * scale);
				tmpSettings.height = (int) (tmpSettings.height * scale);
			}
		}

		// resize the game screen around its center.
		Rect r = getGameFrameSize(mWidth, mHeight, mFrameScale, mAspectRatio, mLayoutFlags);
		// The game screen keeps its saved center but takes its size from the current scale and
		// aspect. Odd widths lose a pixel: center 500 and width 301 give 350..650.
		int center = (mCurrentRects[9].left + mCurrentRects[9].right) / 2;
		mCurrentRects[9].left = center - r.width() / 2;
		mCurrentRects[9].right = center + r.width() / 2;

		center = (mCurrentRects[9].top + mCurrentRects[9].bottom) / 2;
		mCurrentRects[9].top = center - r.height() / 2;
		mCurrentRects[9].bottom = center + r.height() / 2;

		// revise A, Y(B) position.
		getCustomABYB(mCurrentRects[1], mCurrentRects[2], mCurrentRects[7]);
		getCustomABYB(mCurrentRects[14], mCurrentRects[2], mCurrentRects[15]);

		// Runs after rescaling so the menu button stays pinned to the top right of the current
		// width.
		normalizeMenuButton(mCurrentRects[8]);

		// revise each rect position.
		reviseWidth(mWidth, tmpSettings.width, mLayoutUnit, mCurrentRects);
		// Adjusts positions for the difference between the saved view size and the current one.
		reviseHeight(mHeight, tmpSettings.height, mLayoutUnit, mCurrentRects);

		// trim and adjust
		for (int i = 0; i < mCurrentRects.length; i++) {
			// Null entries are skipped here, but every entry is dereferenced in the rescale loop
			// above.
			if (mCurrentRects[i] == null) {
				continue;
			}
			trim(mCurrentRects[i], mLayoutUnit, i);
			reviseRect(mWidth, mHeight, mCurrentRects[i]);
		}

	}

	/**
	 * Keeps the rect's size and moves it to the top-right corner.
	 */
	private void normalizeMenuButton(Rect rect) {
		int width = rect.width();
		int height = rect.height();

		rect.left = getWidth() - width;
		rect.right = rect.left + width;
		rect.top = 0;
		rect.bottom = rect.top + height;
	}

	private Point getDisplaySize() {
		Point size = new Point(0, 0);
		// Below API 17 the size stays (0, 0). loadLayout() treats that as unknown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWindowManager.getDefaultDisplay().getRealSize(size);
		}
		return size;
	}
};
