/*
 * Combines an ImageView followed by a TextView in one LinearLayout, with both children created in
 * init before any attributes are applied. The two AttributeSet constructors read the same
 * ImageTextView styleable entries: orientation, text, colour, size, drawable, scale type and image
 * width and height. Any exception while reading is printed, and the remaining attributes are
 * skipped. Both constructors have identical bodies, so a change to one must be mirrored in the
 * other.
 */
package com.calnotia.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnotia.core.R;

public class ImageTextView extends LinearLayout {
	ImageView mImageView;
	TextView mTextView;
	/**
	 * The integer scale-type attribute is used directly as an index into this array, so the order
	 * must match the attribute's values.
	 */
	private static final ScaleType[] sScaleTypeArray = {
		ScaleType.MATRIX,
		ScaleType.FIT_XY,
		ScaleType.FIT_START,
		ScaleType.FIT_CENTER,
		ScaleType.FIT_END,
		ScaleType.CENTER,
		ScaleType.CENTER_CROP,
		ScaleType.CENTER_INSIDE
	};
	public ImageTextView(Context context) {
		super(context);
		init();
	}
	/**
	 * The image is added first, so it comes before the text in either orientation.
	 */
	void init(){
		mImageView = new ImageView(getContext());
		mTextView = new TextView(getContext());
		addView(mImageView);
		addView(mTextView);
		
	}
	
	public ImageTextView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init();
		final TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.ImageTextView);
        try { 
        	// Defaults to 0, which is LinearLayout.HORIZONTAL.
        	int orientation = typedArray.getResourceId(0, 0);
        	setOrientation(orientation);
        	mTextView.setText(typedArray.getText(1)); 
        	mTextView.setTextColor(typedArray.getColor(4, Color.BLACK));
        	// Falls back to a dimension resource when no text size is given.
        	mTextView.setTextSize(typedArray.getDimension(5, getResources().getDimension(-129498776)));
        	mImageView.setImageDrawable(typedArray.getDrawable(2));
        	// Gives -1 when absent. Only values above 0 select an array entry, for example 6
        	// selects CENTER_CROP; otherwise the ImageView keeps its default.
        	int scaleType = typedArray.getInt(3, -1);
            if (scaleType > 0) {
            	mImageView.setScaleType(sScaleTypeArray[scaleType]);
            }
            int height = typedArray.getDimensionPixelSize(7, -1);
            int width = typedArray.getDimensionPixelSize(6, -1);
            // Both dimensions must be positive; if either is missing (-1), the image keeps
            // wrap-content sizing.
            if(width > 0 && height > 0){
            	 // addView in init has already given the image this layout's params; new
            	 // wrap-content params are made only if none exist.
            	 LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mImageView.getLayoutParams();  
            	 if(params == null)
            		 params = new LinearLayout.LayoutParams(     
            				 LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  			            
            	 params.height = height;
            	 params.width = width;
            	 mImageView.setLayoutParams(params);  
            }
        } catch (Exception e) { 
            e.printStackTrace(); 
        }
	}
	/**
	 * Same attribute handling as the two-argument constructor; defStyle is passed to the
	 * superclass only.
	 */
	public ImageTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		init();
		final TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.ImageTextView);
        try { 
        	int orientation = typedArray.getResourceId(0, 0);
        	setOrientation(orientation);
        	mTextView.setText(typedArray.getText(1)); 
        	mTextView.setTextColor(typedArray.getColor(4, Color.BLACK));
        	mTextView.setTextSize(typedArray.getDimension(5, getResources().getDimension(-129498776)));
        	mImageView.setImageDrawable(typedArray.getDrawable(2));
        	int scaleType = typedArray.getInt(3, -1);
            if (scaleType > 0) {
            	mImageView.setScaleType(sScaleTypeArray[scaleType]);
            }
            int height = typedArray.getDimensionPixelSize(7, -1);
            int width = typedArray.getDimensionPixelSize(6, -1);
            if(width > 0 && height > 0){
            	 LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mImageView.getLayoutParams();  
            	 if(params == null)
            		 params = new LinearLayout.LayoutParams(     
            				 LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  			            
            	 params.height = height;
            	 params.width = width;
            	 mImageView.setLayoutParams(params);  
            }
        } catch (Exception e) { 
            e.printStackTrace(); 
        }
	}
}
