package com.calnotia.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MeasureSizeTextView extends TextView {

    public MeasureSizeTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MeasureSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MeasureSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasureSizeTextView(Context context) {
        super(context);
    }

    int Cwidth;
    int Cheight;

    /**
     * Stores a fixed size for onMeasure to use. Both values must be positive for it to apply
     * there.
     */
    public void setMeasureSize(int width, int height) {
        Cwidth = width;
        Cheight = height;
        setMeasuredDimension(width, height);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // A zero or negative value in either field skips the fixed size, so only the normal
        // TextView measurement runs. Otherwise the fixed size replaces the measured one.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (Cwidth > 0 && Cheight > 0)
            setMeasuredDimension(Cwidth, Cheight);
    }
}
