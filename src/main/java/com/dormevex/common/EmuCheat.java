package com.dormevex.common;

import android.text.TextUtils;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johnsneslite.EmuDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A ROM's cheat list and its file, CHEAT_PATH + ROM name + ".cht" under external storage.
 * The file holds each cheat as a line "enabled nameLines codeLines" followed by its name's
 * lines and its code's lines.
 */
public class EmuCheat {
	private static final String CHEAT_EXT = ".cht";
	// Pro Action Replay (8 hex digits) or Game Genie (4 hex digits, '-', 4 hex digits)
	private static final String CODE_PATTERN = "[0-9A-Fa-f]{8}|[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}";

	public static class CheatCode {
		public String name;
		public String code;
		public boolean enabled;

		@Override
		public String toString() {
			return name;
		}
	}

	private final ArrayList<CheatCode> mList = new ArrayList<CheatCode>();
	private File mFile = null;

	/**
	 * Reads the ROM's cheat file (no file gives an empty list). With engine, the enabled codes
	 * are handed to the engine.
	 */
	public void init(String romPath, boolean engine) {
		mList.clear();
		mFile = null;
		if (romPath != null) {
			mFile = new File(SaveFileName.getPath(EmuDef.CHEAT_PATH, romPath) + CHEAT_EXT);
			loadFile();
		}
		if (engine) {
			ArrayList<String> codes = new ArrayList<String>();
			for (CheatCode cc : mList) {
				if (cc.enabled) codes.add(cc.code);
			}
			EmuEngine.setCheatCodes(codes.toArray(new String[0]));
		}
	}

	/**
	 * Ends the list. With engine, the codes are taken back out of the engine.
	 */
	public void uninit(boolean engine) {
		if (engine) {
			EmuEngine.setCheatCodes(new String[0]);
		}
		mList.clear();
		mFile = null;
	}

	private void loadFile() {
		StringBuilder sb = new StringBuilder();
		try (Reader in = new InputStreamReader(new FileInputStream(mFile), "UTF-8")) {
			char[] buf = new char[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				sb.append(buf, 0, n);
			}
			String[] lines = sb.toString().split("\n", -1);
			int i = 0;
			while (lines[i].length() != 0) {
				String[] head = lines[i].split(" ");
				int nameEnd = i + 1 + Integer.parseInt(head[1]);
				int codeEnd = nameEnd + Integer.parseInt(head[2]);
				add(TextUtils.join("\n", Arrays.copyOfRange(lines, i + 1, nameEnd)),
						TextUtils.join("\n", Arrays.copyOfRange(lines, nameEnd, codeEnd)), head[0].equals("1"));
				i = codeEnd;
			}
		} catch (IOException | RuntimeException e) {
			// no file gives an empty list; a broken one keeps the cheats read before the fault
		}
	}

	/**
	 * Writes the list to the ROM's cheat file; does nothing with no ROM.
	 */
	public void saveFile() {
		if (mFile == null) return;
		try (Writer out = new OutputStreamWriter(new FileOutputStream(mFile), "UTF-8")) {
			for (CheatCode cc : mList) {
				out.write((cc.enabled ? "1 " : "0 ") + cc.name.split("\n", -1).length + " "
						+ cc.code.split("\n", -1).length + "\n" + cc.name + "\n" + cc.code + "\n");
			}
		} catch (IOException e) {
		}
	}

	public int getCount() {
		return mList.size();
	}

	public CheatCode getCheatCode(int index) {
		return mList.get(index);
	}

	/**
	 * Appends a cheat; false when its code is already in the list.
	 */
	public boolean add(String name, String code, boolean enabled) {
		for (CheatCode cc : mList) {
			if (cc.code.equals(code)) return false;
		}
		CheatCode cc = new CheatCode();
		cc.name = name;
		cc.code = code;
		cc.enabled = enabled;
		mList.add(cc);
		return true;
	}

	public void remove(int index) {
		mList.remove(index);
	}

	/**
	 * Line n (from 0) of s, null past the last line.
	 */
	public static String getStringLine(String s, int n) {
		int start = 0;
		for (int i = 0; i < n; i++) {
			start = s.indexOf('\n', start) + 1;
			if (start == 0) return null;
		}
		if (start >= s.length()) return null;
		int end = s.indexOf('\n', start);
		return (end < 0) ? s.substring(start) : s.substring(start, end);
	}

	/**
	 * True when every line of s is a SNES cheat code; false for an empty text.
	 */
	public static boolean isValidCheatCode(String s) {
		int n = 0;
		for (String line; (line = getStringLine(s, n)) != null; n++) {
			if (!line.matches(CODE_PATTERN)) return false;
		}
		return n > 0;
	}
}
