package com.dormevex.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame that holds a banner AdView in a layout.
 */
public class AdFrameLayout extends FrameLayout {
	public AdFrameLayout(Context context) {
		super(context);
	}

	public AdFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
