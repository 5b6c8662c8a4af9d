/*
 * Declares four hooks that each concrete activity implements; the class adds no state or behaviour
 * of its own to FragmentActivity.
 */
package com.evvilio.common;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * The app's activities' base: the screen measures and the click helper each app supplies.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	protected abstract int getScreenWidth();

	protected abstract int getScreenHeight();

	protected abstract int getStatusBarHeight();

	/**
	 * Sets the listener on the view with this id.
	 */
	public abstract void setOnClickLisenter(int resId, View.OnClickListener ocl);
}
