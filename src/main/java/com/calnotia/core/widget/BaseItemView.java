/*
 * Reads the BaseItemView styled attributes into protected fields on a white LinearLayout, so
 * subclasses can draw a left-side value with its font size and color, an optional bottom divider,
 * and line padding.
 */
package com.calnotia.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.calnotia.core.R;

/** 带边框的基础条目布局
 */
public class BaseItemView extends LinearLayout {
	
	/** 是否需要按钮状态设置 */
	protected boolean mNeedState;
	/** 左边的值 */
	protected String mLeftValue;
	/** 左边值的字体大小 */
	protected float mLeftFontSize;
	/** 左边值的字体颜色 */
	protected int mLeftTextColor;
	/** 底部分割线大小，0则无分割线 */
	protected float mBottomDividerHeight;
	/** 底部分割线颜色 */
	protected int mBottomDividerColor;
	/** 行内边距 */
	protected float mLinePadding;
	
	public BaseItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xffffffff);
		// Each index is a position in the BaseItemView styleable array, not an attribute name, so
		// reordering that array silently changes which value each field receives.
		TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.BaseItemView);
		try {
			mNeedState = ta.getBoolean(0, false);
			mLeftValue = ta.getString(1);
			mLeftFontSize = ta.getDimension(4, 0);
			mLeftTextColor = ta.getColor(3, 0xff000000);
			mBottomDividerHeight = ta.getDimension(5, 0);
			mBottomDividerColor = ta.getColor(6, 0xff000000);
			mLinePadding = ta.getDimension(2, 0);
		} finally {
			// Recycling in finally returns the TypedArray to the framework pool even when a read
			// throws.
			ta.recycle();
		}
	}

	
}
