/*
 * Shows short toasts from a string resource id or plain text. An int argument is taken as a
 * resource id.
 */
package com.evvilio.common.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void show(Context ctx, int resId) {
		Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
	}

	public static void show(Context ctx, String text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}
}
