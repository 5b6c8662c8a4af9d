/*
 * Sizes the pager to its tallest page: after a first measure has created the pages, each page is
 * measured within the height on offer, and the pager is measured again with exactly the largest
 * height found.
 */
package com.evvilio.common.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pager as tall as its tallest page, for use with wrap_content.
 */
public class WrapContentHeightViewPager extends ViewPager {

	public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// the pages are added while the pager measures: measure once to have them, then each page
		// within the height offered (a grid of smileys shows all its rows only when given a bound)
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// An exact or limited height becomes an upper bound, so a page can come out shorter than
		// what the pager was offered.
		int bound = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? heightMeasureSpec
				: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(widthMeasureSpec, bound);
			height = Math.max(height, child.getMeasuredHeight());
		}
		// With no pages the height stays 0; pages of 300 and 450 px give a pager 450 px tall.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
