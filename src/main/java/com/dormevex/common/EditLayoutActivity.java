package com.dormevex.common;

import android.app.Activity;

/**
 * SKELETON: edits the emulator layout of one orientation.
 */
public class EditLayoutActivity extends Activity {
}
