/*
 * Flows its visible children into rows: onMeasure and onLayout walk the children with the same
 * wrap rule, so the row breaks found while measuring are the ones used when placing. GONE children
 * take no space, and the spacing sits only between tags and between rows, never after the last
 * one.
 */
package com.evvilio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows, left to right, starting a new row when one is full. Tags are
 * spaced 8dp apart both ways.
 */
public class TagGroup extends ViewGroup {

	private final int mSpacing;

	public TagGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 8dp in pixels, truncated: at density 2 this is 16.
		mSpacing = (int) (8 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Width left for tags inside the padding; with no width limit a row never wraps.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int rowHeight = 0;
		int height = 0;
		int width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			// The x > 0 test keeps a tag wider than the row on a row of its own instead of leaving
			// an empty row before it. Example with 300 px, 16 px spacing and three 100 px tags: x
			// reaches 116, then 232, and 232 + 100 > 300 wraps the third tag.
			if (x > 0 && x + w > maxWidth) {
				height += rowHeight + mSpacing;
				x = 0;
				rowHeight = 0;
			}
			x += w;
			// Width is taken before the spacing is added, so a trailing gap never counts; in the
			// example it ends at 216.
			width = Math.max(width, x);
			x += mSpacing;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		height += rowHeight + getPaddingTop() + getPaddingBottom();
		width += getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Same wrap rule as onMeasure, shifted by the left padding, so the rows match the
			// measured height.
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += rowHeight + mSpacing;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + mSpacing;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
