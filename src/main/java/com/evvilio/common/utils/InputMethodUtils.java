/*
 * Opens and closes the soft keyboard through the system InputMethodManager, looked up from each
 * view's context.
 */
package com.evvilio.common.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class InputMethodUtils {

	/**
	 * Focuses the field and opens the soft keyboard for it.
	 */
	public static void autoShow(EditText editText) {
		// The keyboard attaches to the focused view, so focus must come first. SHOW_IMPLICIT lets
		// the system decline.
		editText.requestFocus();
		getManager(editText.getContext()).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Closes the soft keyboard of the view's window.
	 */
	public static void autoDismiss(View view) {
		// Hiding works on the window token, so any attached view of that window will do.
		getManager(view.getContext()).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Closes the soft keyboard of the activity's window.
	 */
	public static void autoDismiss(Activity activity) {
		View view = activity.getCurrentFocus();
		// With nothing focused, the decor view still supplies the window's token.
		autoDismiss(view != null ? view : activity.getWindow().getDecorView());
	}

	private static InputMethodManager getManager(Context ctx) {
		return (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}
