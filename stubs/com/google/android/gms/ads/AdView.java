/*
 * Stand-in for the Mobile Ads SDK (the ad service is not rebuilt here): only the members this
 * project calls. A request "loads" at once through the listener, posted on the main looper, and
 * fails with no network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A banner: a plain placeholder shape, drawn once an ad has loaded. */
public class AdView extends View {
	private AdListener mListener = null;
	private boolean mLoaded = false;
	private boolean mPaused = false;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		AdRequest.post(getContext(), new Runnable() {
			@Override
			public void run() {
				mLoaded = true;
				invalidate();
				if (mListener != null) {
					mListener.onAdLoaded();
				}
			}
		}, mListener);
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
	}

	public boolean isPaused() {
		return mPaused;
	}

	public void destroy() {
		mLoaded = false;
		mListener = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mLoaded) {
			return;
		}
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(255, 236, 160));
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		paint.setColor(Color.rgb(64, 48, 0));
		paint.setTextSize(getHeight() / 2f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.68f, paint);
	}
}
