/*
 * Holds the compile-time constants for this SNES build: storage folders under one base path, file
 * extensions for states, thumbnails and auto-states, the number of save slots, and feature flags.
 * Other classes read them statically; StateListActivity uses STATE_MAX to decide how many slots to
 * list.
 */
package com.dormevex.johnsneslite;

import android.graphics.Color;

public class EmuDef {
	public static final int EMU_INDEX = 3;

	public static final boolean LITE_VERSION = true;
	public static final String NETAPPNAME = "John SNES";

	public static final boolean DEF_REDIRECTDIR = true;

	/**
	 * Grey with equal red, green and blue components.
	 */
	public static final int APP_ICON_COLOR = Color.rgb(0x78, 0x78, 0x78);

	public static final boolean FIXED_PITCH = true;

	public static final String AD_APP_ID = "YOUR_AD_APP_ID";
	public static final String IAD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
	public static final String NADM_UNIT_ID = "YOUR_NATIVE_AD_UNIT_ID";

	public static final String ANALYTICS_PROPERTY_ID = "YOUR_ANALYTICS_PROPERTY_ID";

	public static final String MARKET_URI = "market://details?id=com.dormevex.johnsnes";

	public static final int BAD_BACKCOLOR = Color.DKGRAY;

	public static final String BASE_PATH = "/Dormevex/";
	/**
	 * The folder names are appended to BASE_PATH, e.g. STATE_PATH is "/Dormevex/SNES/state/".
	 */
	public static final String STATE_PATH = BASE_PATH + "SNES/state/";
	/**
	 * Built the same way as STATE_PATH, under the same SNES subfolder of BASE_PATH.
	 */
	public static final String SAVE_PATH = BASE_PATH + "SNES/save/";
	public static final String CHEAT_PATH = BASE_PATH + "SNES/cheat/";
	public static final String AUTO_STATE_PATH = BASE_PATH + "SNES/autostate/";

	public static final String STATE_EXT_TEMP = ".tmp";
	public static final String STATE_EXT_PREFIX = ".jf";
	public static final String STATE_BITMAP_EXT_PREFIX = ".js";
	public static final String AUTO_STATE_EXT = ".jfa";
	public static final String AUTO_STATE_BITMAP_EXT = ".jsa";
	public static final String IMPORT_SAVEFILE_EXT = ".srm";

	/**
	 * StateListActivity lists ids 0 to STATE_MAX - 1, shown to the user as slots 1 to 10.
	 */
	public static final int STATE_MAX = 10;

	public static final int LAYOUT_FLAGS = 14;

	public static final boolean BUTTON_XY = true;
	public static final boolean BUTTON_LR = true;

	public static final boolean PAD2 = true;
}
