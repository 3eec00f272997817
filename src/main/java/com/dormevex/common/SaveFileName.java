package com.dormevex.common;

import android.content.Context;
import android.os.Environment;

import com.dormevex.johnsneslite.EmuDef;

import java.io.File;

/**
 * State and thumbnail file paths of a ROM. The ROM's name is its file name without extension.
 */
public class SaveFileName {
	private static String getRomName(String romPath) {
		final String name = new File(romPath).getName();
		final int dot = name.lastIndexOf('.');
		return (dot > 0) ? name.substring(0, dot) : name;
	}

	/** The folder under external storage, created when missing, with the ROM's name appended. */
	static String getPath(String folder, String romPath) {
		final File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		return new File(dir, getRomName(romPath)).getPath();
	}

	public static String getSaveStatePath(String romPath, int id) {
		return getPath(EmuDef.STATE_PATH, romPath) + EmuDef.STATE_EXT_PREFIX + id;
	}

	public static String getSaveStateBitmapPath(String romPath, int id) {
		return getPath(EmuDef.STATE_PATH, romPath) + EmuDef.STATE_BITMAP_EXT_PREFIX + id;
	}

	/** The state written when the emulator screen closed with the ROM open. */
	public static String getPrevAutoSaveStatePath(String romPath) {
		return getPath(EmuDef.AUTO_STATE_PATH, romPath) + EmuDef.AUTO_STATE_EXT;
	}

	public static String getPrevAutoSaveBitmapPath(String romPath) {
		return getPath(EmuDef.AUTO_STATE_PATH, romPath) + EmuDef.AUTO_STATE_BITMAP_EXT;
	}

	/** The state written just before a state is loaded, in the app's own files folder. */
	public static String getUndoSaveStatePath(Context context, String romPath) {
		return new File(context.getFilesDir(), getRomName(romPath)).getPath() + EmuDef.STATE_EXT_TEMP;
	}

	public static String getUndoSaveStateBitmapPath(Context context, String romPath) {
		return new File(context.getFilesDir(), getRomName(romPath)).getPath()
				+ EmuDef.STATE_BITMAP_EXT_PREFIX + EmuDef.STATE_EXT_TEMP;
	}
}
