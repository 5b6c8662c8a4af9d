/*
 * Builds a list-style row in code: a text label that takes the spare width on the left, and a
 * round image sized from XML on the right. The label text, font size, colours, padding and divider
 * come from inherited fields, which are read after the superclass constructor returns. With a zero
 * divider height the row itself is horizontal. Otherwise it turns vertical and holds an inner
 * horizontal row with a divider view below it.
 */
package com.calnotia.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnotia.core.R;

public class ImageItemView extends BaseItemView {
	private int mImageResId;
	private float mImageWidth;
	private float mImageHeight;
	private TextView mTvLeft;
	private ImageView mImgRight;
	
	public ImageItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		//Gets the custom attributes from the layout
		TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.ImageItemView);
		try {
			// Reads the image resource, width and height from the ImageItemView styleable; any
			// missing attribute gives 0.
			mImageResId = typedArray.getResourceId(0, 0);
			mImageWidth = typedArray.getDimension(1, 0);
			mImageHeight = typedArray.getDimension(2, 0);
		} finally {
			typedArray.recycle();
		}
		// Must run after the attributes are read, because the child sizes and image depend on
		// them.
		addViews(context);
	}
	
	private void addViews(Context context){
		mTvLeft = new TextView(context);
		LinearLayout.LayoutParams lpLeft = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// A weight of 1 gives the label all leftover width, which pushes the image to the end of
		// the row.
		lpLeft.weight = 1;
		
		// When mNeedState is set, the label is prefixed with an asterisk.
		mTvLeft.setText(mNeedState ? "*" + mLeftValue : mLeftValue);
		// Only a positive size is applied, and it is treated as raw pixels.
		if (mLeftFontSize > 0) {
			mTvLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLeftFontSize);
		}
		mTvLeft.setTextColor(mLeftTextColor);
		mTvLeft.setGravity(Gravity.CENTER_VERTICAL);
		
		
		mImgRight = new CircleImageView(context);
		mImgRight.setScaleType(ScaleType.CENTER_CROP);
		
		LinearLayout.LayoutParams lpRight = new LinearLayout.LayoutParams(
				(int) mImageWidth, (int) mImageHeight);
		lpRight.gravity = Gravity.CENTER_VERTICAL;
		lpRight.weight = 0;
		if(mImageResId > 0 )
			mImgRight.setImageResource(mImageResId);
		
		int padding = (int) mLinePadding;
		
		if(mBottomDividerHeight == 0){
			setOrientation(LinearLayout.HORIZONTAL);
			setPadding(padding, 0, padding, 0);
			
			addView(mTvLeft, lpLeft);
			addView(mImgRight, lpRight);
			
		}else{
			setOrientation(LinearLayout.VERTICAL);
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setGravity(Gravity.CENTER_VERTICAL);
			linearLayout.setPadding(padding, 0, padding, 0);
			
			linearLayout.addView(mTvLeft, lpLeft);
			linearLayout.addView(mImgRight, lpRight);
			
			addView(linearLayout);
			
			View view = new View(context);
			// Divider heights between 0 and 1 round up to 1 px, for example 0.5 becomes 1. Larger
			// values are truncated, so 2.7 becomes 2.
			int divHeight = mBottomDividerHeight > 0 && mBottomDividerHeight < 1 ? 1 : (int)mBottomDividerHeight;
			view.setLayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.MATCH_PARENT, divHeight));
			view.setBackgroundColor(mBottomDividerColor);
			
			addView(view);
		}
		
		
	}
	public ImageView getImageView(){
		return mImgRight;
	}

	public String getLeftTextValue(){
		// Returns an empty string before the label exists. Otherwise it returns the trimmed label,
		// including any asterisk prefix.
		return mTvLeft == null ? "" : mTvLeft.getText().toString().trim();
	}
}
