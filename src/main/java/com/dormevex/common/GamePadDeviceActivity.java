package com.dormevex.common;

import android.app.Activity;

/**
 * SKELETON: lists the connected game controllers.
 */
public class GamePadDeviceActivity extends Activity {
}
