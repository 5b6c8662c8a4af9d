/*
 * Draws a centred row of page dots near the bottom of the view, with the focused dot in black and
 * the others in gray. Callers set the count once and then move the focus as pages change.
 */
package com.obvifen.palm.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GuidePointView extends View {

	int mFocusPointIndex = 0;
	Paint mPpaint = new Paint();
	int mPointNums = 0;
	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public GuidePointView(Context context) {
		super(context);
	}

	public GuidePointView(Context context, AttributeSet sets){
		super(context, sets);
	}

	/**
	 * 设置point数目
	 * @param nums
	 */
	public void setPointNums(int nums){
		mPointNums = nums;
	}

	/**
	 * 设置焦点point位置
	 * @param index
	 */
	public void setFocusPoint(int index){
		mFocusPointIndex = index;
		invalidate();
	}

	/**
	 * 画图
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();

		mPpaint.setAntiAlias(true);

		int r = 8;
		int dist = 30;
		// Example: six dots span 150 px, so on a 720 px canvas the first centre sits at x 285 and
		// the last at x 435, 100 px above the bottom edge.
		int points_dist = (int) (mPointNums - 1) * dist;
		for(int i = 0; i < mPointNums; i++){
			if(mFocusPointIndex == i){
				mPpaint.setColor(Color.BLACK);
			}
			else{
				mPpaint.setColor(Color.GRAY);
			}
			canvas.drawCircle((w - points_dist)/2 + i*dist, h - 100, r, mPpaint);
		}
	}
}
