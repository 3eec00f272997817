package com.dormevex.network;

import com.dormevex.common.EmuActivity;

/**
 * SKELETON: netplay on top of the emulator screen.
 */
public class NetEmuActivity extends EmuActivity {
}
