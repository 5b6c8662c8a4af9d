/*
 * Adds one full-width view to the activity's decor view when constructed, then changes only that
 * view. Enabling the tint switches the view between visible and gone, and the tint colour is the
 * view's background. Each construction adds another view, so the window must already exist when
 * this runs.
 */
package com.calnotia.core.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Tints the status bar of a window with a translucent status bar (API 19 and 20, which cannot
 * colour it directly): a view as tall as the status bar laid over the top of the window's decor
 * view, shown while the tint is enabled.
 */
public class SystemBarTintManager {
	private final View mStatusBarTintView;

	public SystemBarTintManager(Activity activity) {
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		mStatusBarTintView = new View(activity);
		// The decor view is a FrameLayout, so these params with TOP gravity pin the view to the
		// window's top edge, over the status bar area.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
		params.gravity = Gravity.TOP;
		mStatusBarTintView.setLayoutParams(params);
		// The view stays hidden, with no colour, until the tint is enabled and a colour is set.
		mStatusBarTintView.setVisibility(View.GONE);
		// As the decor view's last child, the view is drawn over the content.
		decorView.addView(mStatusBarTintView);
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setStatusBarTintColor(int color) {
		mStatusBarTintView.setBackgroundColor(color);
	}

	/** The platform's status_bar_height dimension, 0 where it has none. */
	private static int getStatusBarHeight(Activity activity) {
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the platform has no such dimension; a view of height 0
		// shows nothing even when the tint is enabled.
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}
}
