/*
 * Application subclass whose onCreate only defers to the framework.
 */
package com.obvifen.palm;

import android.app.Application;

public class MainApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
