/*
 * Adds layout sizes for the home screen to the library's view helpers: the height of the bottom
 * tab bar and the height of the status bar.
 */
package com.calnotia.core.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

/**
 * The app's view helpers. measureView comes from the library's ViewUtils; this adds the sizes of
 * the home screen's bars.
 */
public class ViewUtils extends com.evvilio.common.utils.ViewUtils {

	/**
	 * Height of the home screen's bottom tab bar (activity_home), in dp.
	 */
	private static final int BOTTOM_BAR_HEIGHT_DP = 52;

	/**
	 * The bottom tab bar's height in pixels.
	 */
	public static int getBottomBarHeight(Context context) {
		// 52dp is 156 pixels at density 3; the cast drops any fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BOTTOM_BAR_HEIGHT_DP,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * An empty view as tall as the bottom tab bar, added as a list's last row so that the bar
	 * does not cover it.
	 */
	public static View getBottomBarHeightView(Context context) {
		View view = new View(context);
		// A View with no content measures to its minimum height, so this alone sets how tall the
		// row is.
		view.setMinimumHeight(getBottomBarHeight(context));
		return view;
	}

	/**
	 * The status bar's height: the top of the window's visible frame, or the platform's
	 * status_bar_height before the window is laid out.
	 */
	public static int getStatusHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The visible frame is empty until the window is laid out, so a top of 0 falls through to
		// the resource lookup.
		if (frame.top > 0) {
			return frame.top;
		}
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// 0 when the platform has no such dimension.
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}
}
