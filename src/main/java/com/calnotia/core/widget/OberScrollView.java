/*
 * Extends ScrollView so that vertical scroll changes reach an optional listener, but only when the
 * y position differs from the last one forwarded. Callers set maxY, which dispatchTouchEvent uses
 * as a threshold: with maxY at 0, or the scroll position below it, events go straight to the
 * normal dispatch. At or past maxY it lazily finds a ViewPager child, notes the touch-down Y and
 * takes the pager's hit rectangle before the same normal dispatch. minY and the dispatchAble flag
 * are only stored and returned.
 */
package com.calnotia.core.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.calnotia.core.R;

public class OberScrollView extends ScrollView {

    public interface ScrollViewListener {

        void onScrollChanged(OberScrollView scrollView, int x, int y, int oldx,
                int oldy);

    }

    /**
     * Stays null until setScrollViewListener is called; onScrollChanged checks for null before
     * calling it.
     */
    private ScrollViewListener scrollViewListener = null;

    public OberScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OberScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OberScrollView(Context context) {
        super(context);
    }

    public boolean dispatchAble;
    ViewPager pager;
    float lastY;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A maxY of 0 means no threshold was set, so every event takes the plain ScrollView path.
        if(getMaxY() == 0)
            return super.dispatchTouchEvent(ev);
        else if(getScrollY() < getMaxY())
            return super.dispatchTouchEvent(ev);

        // The pager is looked up by id once and cached for later events.
        if(pager == null){
            pager =(ViewPager)findViewById(R.id.pager);
        }
       // The Y of each gesture's first touch is kept in lastY.
       if(ev.getAction() == MotionEvent.ACTION_DOWN){
           lastY =0;
            lastY = ev.getY();
       }
        rect = new Rect();

  Log.d("MSG", "lastY   "+lastY+",ev.Y   "+ev.getY()+",getScrollY   "+getScrollY()+" getMaxY() "+getMaxY());;
        pager.getHitRect(rect);
        if(rect.contains((int)ev.getX(),(int)ev.getY())) {
        }
        return  super.dispatchTouchEvent(ev);
    }

    Rect rect = null;
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    /**
     * Starts at 0, so a first callback with y equal to 0 is treated as a repeat and not forwarded.
     */
    int lasty;
    int maxY;
    int minY = 0;
    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if(y == 0 || y != this.maxY){

        }
        // Repeated callbacks at the same y set cancel and skip the listener; a new y is stored and
        // forwarded with the old coordinates.
        if(lasty == y)
           cancel = true;
        else {
            cancel =false;
            lasty = y;
            if (scrollViewListener != null) {
                scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
            }
        }
    }



    /**
     * True when the latest scroll callback repeated the previous y.
     */
    boolean cancel;


    public void setDispatchAble(boolean dispatchAble){
        this.dispatchAble = dispatchAble;
    }

    public boolean isDispatchAble(){
        return this.dispatchAble;
    }

    public int getMaxY() {
        return maxY;
    }

    public void setMaxY(int maxY) {
        this.maxY = maxY;
    }

    public int getMinY() {
        return minY;
    }

    public void setMinY(int minY) {
        this.minY = minY;
    }
}
