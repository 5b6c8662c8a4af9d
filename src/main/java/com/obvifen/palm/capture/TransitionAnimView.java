package com.obvifen.palm.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

/**
 * Adds no drawing of its own and shows whatever the default View drawing produces.
 */
public class TransitionAnimView extends View {

	Bitmap scanLineBitmap = null;

	/**
	 * You can use this constructor to create the view programmatically, e.g.
	 * new TransitionAnimView(context);
	 * 
	 * @param context
	 */
	public TransitionAnimView(Context context) {
		super(context);
	}

	/**
	 * You can use this constructor to create the view via xml
	 * 
	 * @param context
	 * @param attrs
	 */
	public TransitionAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
