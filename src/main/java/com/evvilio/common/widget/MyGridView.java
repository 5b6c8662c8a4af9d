/*
 * GridView that can be measured at its full content height, so it can sit inside a list or scroll
 * view.
 */
package com.evvilio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that, without its scroll bar, is as tall as all its rows, so it can sit inside a list or
 * a scroll view.
 */
public class MyGridView extends GridView {

	private boolean mHaveScrollbar = true;

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHaveScrollbar(boolean haveScrollbar) {
		mHaveScrollbar = haveScrollbar;
		// A new measure pass is needed for the change to take effect.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!mHaveScrollbar) {
			// A measure spec keeps its mode in the top two bits, so the size is shifted right by 2
			// to fit. AT_MOST with that size lets the grid measure every row.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
