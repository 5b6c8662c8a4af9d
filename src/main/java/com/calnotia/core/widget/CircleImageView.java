/*
 * Clips the image to a circle centred in the padded area before the normal drawing, unless
 * rounding is turned off.
 */
package com.calnotia.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn as a circle (the largest circle inside its padded area). setRoud(false) draws
 * it as a plain square ImageView again, e.g. for an icon cell in a grid of heads.
 */
public class CircleImageView extends ImageView {
	private boolean mRound = true;
	private final Path mPath = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRoud(boolean round) {
		if (mRound != round) {
			mRound = round;
			// Redraws only when the setting actually changes.
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mRound) {
			super.onDraw(canvas);
			return;
		}
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int w = getWidth() - left - getPaddingRight();
		int h = getHeight() - top - getPaddingBottom();
		if (w <= 0 || h <= 0) {
			return;
		}
		mPath.reset();
		// For a 100 by 80 padded area the circle has radius 40 and is centred in it, so 10 pixels
		// stay empty at the left and at the right.
		mPath.addCircle(left + w / 2f, top + h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		// Restoring removes the clip, so later drawing on the same canvas is not cut off.
		canvas.restoreToCount(save);
	}
}
