/*
 * Passes every touch event through ViewPager unchanged, logging it under tag "MSG" at each stage.
 * Each log line has view-relative and raw screen coordinates, and scroll changes are logged as
 * well.
 */
package com.calnotia.core.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class InitViewPager extends ViewPager {

	public InitViewPager(Context context) {
		super(context);
	}

	public InitViewPager(Context context , AttributeSet attrs){
		super(context, attrs);
	}
	/**
	 * For one event, Android calls dispatchTouchEvent first, then onInterceptTouchEvent, then
	 * onTouchEvent, so the logs show which stage saw it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Log.d("MSG", "dispatchTouchEvent-" + ev.getX()+"," + ev.getY() + "," + ev.getRawX() + "," + ev.getRawY());
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Log.d("MSG", "onInterceptTouchEvent-" + ev.getX()+"," + ev.getY() + "," + ev.getRawX() + "," + ev.getRawY());
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Log.d("MSG", "onTouchEvent-" + ev.getX()+"," + ev.getY() + "," + ev.getRawX() + "," + ev.getRawY());
		return super.onTouchEvent(ev);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Logged after super, so ViewPager has already handled the new scroll position.
		Log.d("MSG", "onScrollChanged-" + l + "," + t + "," + oldl + "," + oldt);
	}
}
