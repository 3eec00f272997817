/*
 * Stand-in for the native SNES core (not rebuilt here). A plain Java "game" with only the static
 * members the project calls: it opens a ROM file, reports its name and CRC32, runs frames with the
 * pad keys, renders a plain frame that changes with the frame count and the pressed keys, saves
 * and loads its own small state file, and keeps the cheat codes and netplay sockets it is handed.
 */
package com.dormevex.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.file.Files;
import java.util.zip.CRC32;

public class EmuEngine {
	private static final int WIDTH = 256;
	private static final int HEIGHT = 224;
	private static final int STATE_MAGIC = 0x4A534E53;

	private static String sRomPath = null;
	private static int sCRC = 0;
	private static int sFrame = 0;
	// The "game": one square for each pad, moved by its D-pad.
	private static final int[] sX = new int[2];
	private static final int[] sY = new int[2];
	private static int sKeys = 0;
	private static String[] sCheatCodes = new String[0];
	private static MulticastSocket sSendSocket = null;
	private static MulticastSocket sRecvSocket = null;

	/** Opens a ROM file; false for a missing or empty file. */
	public static boolean open(String path) {
		close();
		try {
			final byte[] data = Files.readAllBytes(new File(path).toPath());
			if (data.length == 0) {
				return false;
			}
			final CRC32 crc = new CRC32();
			crc.update(data);
			sCRC = (int) crc.getValue();
		} catch (IOException | RuntimeException e) {
			return false;
		}
		sRomPath = path;
		sFrame = 0;
		sKeys = 0;
		for (int pad = 0; pad < 2; pad++) {
			sX[pad] = WIDTH / 3 * (pad + 1);
			sY[pad] = HEIGHT / 2;
		}
		return true;
	}

	public static void close() {
		sRomPath = null;
		sCRC = 0;
		sCheatCodes = new String[0];
	}

	public static boolean isOpened() {
		return sRomPath != null;
	}

	/** The ROM's file name with its extension, "" with no ROM. */
	public static String getROMNameExt() {
		return (sRomPath == null) ? "" : new File(sRomPath).getName();
	}

	public static int getCRC() {
		return sCRC;
	}

	/** Mode 0 is the core's own frame; mode 1 the width that keeps the default 4:3 aspect. */
	public static int getBitmapWidth(int mode) {
		return (mode == 1) ? HEIGHT * 4 / 3 : WIDTH;
	}

	public static int getBitmapHeight(int mode) {
		return HEIGHT;
	}

	/** Runs one frame with both pads' keys (pad 2 in bits 12 to 23). */
	public static void runFrame(int keys) {
		if (sRomPath == null) {
			return;
		}
		sFrame++;
		sKeys = keys;
		for (int pad = 0; pad < 2; pad++) {
			final int k = keys >> (12 * pad);
			sX[pad] = Math.max(0, Math.min(WIDTH - 16, sX[pad] + (((k >> 4) & 1) - ((k >> 5) & 1)) * 2));
			sY[pad] = Math.max(0, Math.min(HEIGHT - 16, sY[pad] + (((k >> 7) & 1) - ((k >> 6) & 1)) * 2));
		}
	}

	/** Draws the current frame, scaled to the bitmap. */
	public static void render(Bitmap bitmap) {
		final Canvas canvas = new Canvas(bitmap);
		canvas.scale(bitmap.getWidth() / (float) WIDTH, bitmap.getHeight() / (float) HEIGHT);
		final int level = 32 + (sFrame % 64);
		canvas.drawColor(Color.rgb(0, level / 2, level));
		final Paint paint = new Paint();
		for (int pad = 0; pad < 2; pad++) {
			final int k = (sKeys >> (12 * pad)) & 0xFFF;
			// The square's colour shows the pressed buttons (A red, B green, X/Y blue).
			paint.setColor(Color.rgb(((k & 1) != 0) ? 255 : 160, ((k & 2) != 0) ? 255 : 160,
					((k & 0xC00) != 0) ? 255 : (pad == 0 ? 64 : 160)));
			canvas.drawRect(sX[pad], sY[pad], sX[pad] + 16, sY[pad] + 16, paint);
		}
	}

	public static boolean saveState(String path) {
		if (sRomPath == null) {
			return false;
		}
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
			out.writeInt(STATE_MAGIC);
			out.writeInt(sCRC);
			out.writeInt(sFrame);
			for (int pad = 0; pad < 2; pad++) {
				out.writeInt(sX[pad]);
				out.writeInt(sY[pad]);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Loads a state saved for the same ROM; false for a missing, foreign or broken file. */
	public static boolean loadState(String path) {
		if (sRomPath == null) {
			return false;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			if (in.readInt() != STATE_MAGIC || in.readInt() != sCRC) {
				return false;
			}
			final int frame = in.readInt();
			final int[] pos = new int[4];
			for (int i = 0; i < pos.length; i++) {
				pos[i] = in.readInt();
			}
			sFrame = frame;
			for (int pad = 0; pad < 2; pad++) {
				sX[pad] = pos[pad * 2];
				sY[pad] = pos[pad * 2 + 1];
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The enabled cheat codes (one code a line in each entry); an empty array removes them. */
	public static void setCheatCodes(String[] codes) {
		sCheatCodes = codes.clone();
	}

	public static String[] getCheatCodes() {
		return sCheatCodes.clone();
	}

	/** Netplay over a connection NetworkConnect made; the engine keeps the sockets until stopNetplay. */
	public static void startNetplay(MulticastSocket sendSocket, MulticastSocket recvSocket,
			InetAddress remoteAddress, int remotePort, boolean server) {
		stopNetplay();
		sSendSocket = sendSocket;
		sRecvSocket = recvSocket;
	}

	public static boolean isNetplay() {
		return sSendSocket != null;
	}

	/** Ends netplay and closes its sockets. */
	public static void stopNetplay() {
		if (sSendSocket != null) {
			sSendSocket.close();
			sRecvSocket.close();
		}
		sSendSocket = null;
		sRecvSocket = null;
	}
}
