/*
 * Stores the application context in a static field during onCreate, so getContext() returns null
 * before then. The class also offers a way to end the process.
 */
package com.evvilio.common;

import android.app.Application;
import android.content.Context;

public class BaseApplicaton extends Application {

	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}

	/**
	 * Ends the app's process.
	 */
	public static void exit() {
		// Killing its own process skips every remaining lifecycle callback.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
