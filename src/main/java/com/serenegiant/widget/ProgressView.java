/*
 * Draws a bar sized by a clamped progress value. setProgress and setColor only store state and
 * call postInvalidate, and onDraw computes the rectangle from the current size.
 */
package com.serenegiant.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 0..100の値をバーの長さで表示するView, 縦長なら下から, 横長なら左から伸びる
 * setProgressは任意のスレッドから呼んで良い
 */
public class ProgressView extends View {
	private final Paint mPaint = new Paint();
	private volatile int mProgress;

	public ProgressView(final Context context) {
		this(context, null);
	}

	public ProgressView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(0xff00ff00);
	}

	public void setColor(final int color) {
		mPaint.setColor(color);
		postInvalidate();
	}

	public void setProgress(final int progress) {
		mProgress = Math.max(0, Math.min(100, progress));
		postInvalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		final int w = getWidth(), h = getHeight();
		if (h > w) {
			// For example, with h=200, w=50 and progress 25, the bar fills from y=150 to 200. A
			// square view uses the horizontal branch.
			canvas.drawRect(0, h - h * mProgress / 100f, w, h, mPaint);
		} else {
			canvas.drawRect(0, 0, w * mProgress / 100f, h, mPaint);
		}
	}
}
