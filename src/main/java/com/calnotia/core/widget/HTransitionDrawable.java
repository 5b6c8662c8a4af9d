/*
 * Draws a two-layer cross-fade from layer 0 to layer 1, and can also move both layers' bottom edge
 * between two y values. startTransition or reverseTransition sets the starting state. The next
 * draw records the start time and switches to running. Each running draw turns elapsed uptime over
 * mDuration into progress, from which it derives a linear alpha (mAlpha) and an
 * accelerate-decelerate alpha (alpha2). It then calls invalidateSelf until progress reaches 1. The
 * vertical motion only applies after setTransY has been called.
 */
package com.calnotia.core.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;

public class HTransitionDrawable extends LayerDrawable implements Drawable.Callback {

	private static final int TRANSITION_STARTING = 0;
	private static final int TRANSITION_RUNNING = 1;
	private static final int TRANSITION_NONE = 2;
	/**
	 * Alpha range of the current run, 0 to 255: forward runs go 0 to 255 and reverse runs go 255
	 * to 0.
	 */
	private int mFrom;
	private int mTo;
	private int mDuration;
	private int mOriginalDuration;
	private int mTransitionState = TRANSITION_NONE;
	private boolean mReverse;
	private long mStartTimeMillis;
	private long mStartTimeMillis2;
	/**
	 * Linear alpha reached so far; reverseTransition resumes from it and the settled draw compares
	 * it with mTo.
	 */
	private int mAlpha = 0;
	private boolean mCrossFade;
	boolean transType;
	int mToYDelta;
	int mFromYDelta;
	AccelerateDecelerateInterpolator accelerateInterpolator = new AccelerateDecelerateInterpolator();
	Drawable[] layers;

	public HTransitionDrawable(Drawable[] layers) {
		super(layers);
		this.layers = layers;
	}

	/**
	 * The start time is not taken here but on the next draw, so the animation is timed from its
	 * first frame.
	 */
	public void startTransition(int durationMillis) {
		mFrom = 0;
		mTo = 0xFF;
		mAlpha = 0;
		mOriginalDuration = durationMillis;
		mDuration = durationMillis;
		mReverse = false;
		mTransitionState = TRANSITION_STARTING;
		invalidateSelf();
	}

	public void resetTransition() {
		mAlpha = 0;
		mTransitionState = TRANSITION_NONE;
		invalidateSelf();
	}

	public void setTransY(int formY, int toY) {
		mFromYDelta = formY;
		mToYDelta = toY;
		transType = true;
	}

	/**
	 * On a fresh instance the start time and mDuration are 0, so the first branch runs. It starts
	 * a full run that goes the other way from the last target.
	 */
	public void reverseTransition(int duration) {
		long time = SystemClock.uptimeMillis();
		if (time - mStartTimeMillis > mDuration) {
			if (mTo == 0) {
				mFrom = 0;
				mTo = 0xFF;
				mAlpha = 0;
				mReverse = false;
			} else {
				mFrom = 0xFF;
				mTo = 0;
				mAlpha = 0xFF;
				mReverse = true;
			}
			mOriginalDuration = duration;
			mDuration = duration;
			mTransitionState = TRANSITION_STARTING;
			invalidateSelf();
		} else {
			// Mid-run reversal keeps the elapsed time symmetric. For example, a 400 ms forward run
			// reversed after 100 ms gets mDuration 100, so it fades back from the current mAlpha
			// in the same 100 ms.
			mReverse = !mReverse;

			mFrom = mAlpha;
			mTo = mReverse ? 0 : 0xFF;
			mDuration = (int) (mReverse ? time - mStartTimeMillis
					: mOriginalDuration - (time - mStartTimeMillis));
			mTransitionState = TRANSITION_STARTING;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Stays true in the idle state, so the settled layers are drawn without requesting more
		// frames.
		boolean done = true;
		float dy = mFromYDelta;
		int alpha2 = 0;
		switch (mTransitionState) {
		case TRANSITION_STARTING:
			mStartTimeMillis = SystemClock.uptimeMillis();
			done = false;
			mTransitionState = TRANSITION_RUNNING;
			break;

		case TRANSITION_RUNNING:
			if (mStartTimeMillis >= 0) {
				// Example: mDuration 400 with 100 ms elapsed gives 0.25, so mAlpha is 63. The
				// interpolator gives about 0.146 at 0.25, so alpha2 is about 37.
				float normalized = (float) (SystemClock.uptimeMillis() - mStartTimeMillis)
						/ mDuration;
				done = normalized >= 1.0f;
				normalized = Math.min(normalized, 1.0f);
				if (mFromYDelta != mToYDelta && transType) {
					dy = (mFromYDelta + ((mToYDelta - mFromYDelta) * accelerateInterpolator
							.getInterpolation(normalized)));
				}
				mAlpha = (int) (mFrom + (mTo - mFrom) * normalized);
				alpha2 = (int) (mFrom + (mTo - mFrom) * accelerateInterpolator
						.getInterpolation(normalized));
			}
			break;
		}

		final int alpha = mAlpha;

		// Layer 0 is drawn fully opaque when mAlpha is 0, and layer 1 when mAlpha equals mTo. When
		// both hold, both are drawn, with layer 1 on top.
		if (done) {
			if (alpha == 0) {
				layers[0].setAlpha(0xFF);
				layers[0].draw(canvas);
				
				layers[0].setAlpha(0xFF);
			}
			if (alpha == mTo) {
				layers[1].setAlpha(0xFF);
				layers[1].draw(canvas);
				layers[1].setAlpha(0xFF);
			}
		} else {
			if (layers[0] instanceof BitmapDrawable && layers[1] instanceof BitmapDrawable) 
			{
				
			}

			Drawable d;
			Rect r;
			d = layers[0];
			r = new Rect();
			// Keeps the left, top and right edges and moves only the bottom edge to the
			// interpolated dy.
			if (dy != 0)
			{
				r = d.getBounds();
				d.setBounds(r.left, r.top, r.right, (int) dy);
			}
			// Layer 0 fades as alpha2 rises; at the 25% example it is drawn at 255 - 37 = 218.
			d.setAlpha(mTo-alpha2);
			d.draw(canvas);
			// Layer 1 is drawn from the first frame where the linear alpha is above 0, and ends up
			// at alpha2.
			if (alpha > 0) {
				d = layers[1];
				if (dy != 0)
				{
					r = d.getBounds();
					d.setBounds(r.left, r.top, r.right, (int) dy);
					d.setAlpha(mTo-alpha2);
				}
				d.setAlpha(alpha2);
				d.draw(canvas);
			}

			if (!done) {
				invalidateSelf();
			}
		}
	}

	public void setCrossFadeEnabled(boolean enabled) {
		mCrossFade = enabled;
	}

	public boolean isCrossFadeEnabled() {
		return mCrossFade;
	}
}
