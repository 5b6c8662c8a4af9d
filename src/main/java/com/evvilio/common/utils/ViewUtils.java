/*
 * Measures views that are not laid out yet, and reads a text field's length limit from its
 * filters.
 */
package com.evvilio.common.utils;

import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewUtils {

	/**
	 * Measures a view that is not laid out yet: its own width rule against no parent width, and
	 * its fixed height or else as tall as it wants. Gives the measured height.
	 */
	public static int measureView(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			// No layout params yet: assume full width and natural height.
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// With parent spec 0 (unspecified), a fixed width becomes exact and match or wrap become
		// unspecified.
		int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
		// Only a positive height is fixed, so a height of 0 is measured unconstrained.
		int heightSpec = params.height > 0
				? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredHeight();
	}

	/**
	 * The field's maxLength (its length filter), or 0 when it has none.
	 */
	public static int getMaxLength(TextView textView) {
		// The first length filter found decides the limit.
		for (InputFilter filter : textView.getFilters()) {
			if (filter instanceof InputFilter.LengthFilter) {
				return ((InputFilter.LengthFilter) filter).getMax();
			}
		}
		return 0;
	}
}
