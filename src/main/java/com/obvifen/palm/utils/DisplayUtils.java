/*
 * Converts sp to whole pixels, rounded to nearest: 15sp at scale 1.5 gives 23.
 */
package com.obvifen.palm.utils;

import android.content.Context;

public class DisplayUtils {

	/**
	 * sp 转为像素，按系统字体缩放
	 */
	public static int sp2px(Context context, float spValue) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * scaledDensity + 0.5f);
	}
}
