// Plain stand-in for Baidu push's PushManager (the SDK can't be had here):
// the push service is not rebuilt, so starting, stopping and unbinding do nothing.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	/**
	 * Does nothing here; Baidu's version starts its push service and binds the device.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
	}

	public static void stopWork(Context context) {
	}

	public static void unbind(Context context) {
	}
}
