package com.dormevex.common;

import java.util.ArrayList;

/**
 * SKELETON: a ROM's cheat list.
 */
public class EmuCheat {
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

	public void init(String romPath, boolean engine) {
	}

	public void uninit(boolean engine) {
	}

	public void saveFile() {
	}

	public int getCount() {
		return mList.size();
	}

	public CheatCode getCheatCode(int index) {
		return mList.get(index);
	}

	public boolean add(String name, String code, boolean enabled) {
		return false;
	}

	public void remove(int index) {
	}

	public static String getStringLine(String s, int n) {
		return null;
	}

	public static boolean isValidCheatCode(String s) {
		return false;
	}
}
