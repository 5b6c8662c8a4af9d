/*
 * 侧滑字母栏: a vertical strip with one TextView per letter, built from a styled text array or from
 * setLetters. Tapping a letter reports its text to ILetterClick. If setLetterText gave a preview
 * TextView, the Handler shows the letter there and hides it again after a 500 ms delay.
 */
package com.calnotia.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnotia.core.R;

/**
 * 侧滑栏
 * 里面布局都是textview对象 对应Letters
 */
public class SliderBar extends LinearLayout implements View.OnClickListener {
    /**
     * 最大的项数
     */
    public static final int DEFAULT_MAX = 27;
    public CharSequence[] letters;
    public int max = DEFAULT_MAX;
    TextView letterView;
    Rect frame;
    ILetterClick letterClick;
    /**
     * A message with obj shows that text in letterView; the empty delayed message has a null obj
     * and hides it. Created without a Looper, it runs on the constructing thread's looper.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.obj != null) {
                letterView.setText(msg.obj.toString());
                letterView.setVisibility(View.VISIBLE);
            } else {
                letterView.setVisibility(View.INVISIBLE);
            }
        }
    };

    public SliderBar(Context context) {
        super(context);
    }

    public SliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setGravity(Gravity.CENTER);
        this.setOrientation(LinearLayout.VERTICAL);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderBar, 0, 0);
        // Reads the first attribute of the SliderBar styleable; with letters present it builds the
        // views using the default maximum.
        letters = a.getTextArray(0);
        if (letters != null)
            setLetters(-1, letters);

    }

    /**
     * @param max     设置显示字母数
     * @param letters 字母数组
     */
    public void setLetters(int max, CharSequence... letters) {
        this.setOnClickListener(this);
        this.letters = letters;
        // -1 means use DEFAULT_MAX (27).
        if (max != -1)
            this.max = max;
        else
            this.max = DEFAULT_MAX;
        // A max of 23 to 31 is widened to cover all letters, e.g. max 26 with 30 letters becomes
        // 30; max 10 stays 10 and shows only the first 10 letters.
        if (letters != null && Math.abs(DEFAULT_MAX - this.max) < 5)
            this.max = Math.max(letters.length, DEFAULT_MAX);

        // Clears earlier letter views, so repeated calls rebuild the strip rather than append to
        // it.
        removeAllViews();

        if (letters != null) {
            for (int i = 0; i < this.max && i < letters.length; i++) {
                MeasureSizeTextView tv = new MeasureSizeTextView(getContext());
                tv.setTextColor(0xff333333);
                tv.setTextSize(14);
                tv.setText(letters[i]);
                tv.setGravity(Gravity.CENTER);
                addView(tv, this.generateDefaultLayoutParams());
                // Each letter routes its click to onClick; the bar's own click registered above is
                // ignored there, because it is not a TextView.
                tv.setOnClickListener(this);
            }
        }
        this.invalidate();
    }

    public void setLetterText(TextView tv) {
        this.letterView = tv;
    }

    @Override
    public void onClick(View v) {
        if (v instanceof TextView) {
            Message msg = new Message();
            msg.obj = ((TextView) v).getText().toString();
            if (getLetterClick() != null)
                getLetterClick().onClick(msg.obj.toString());
            if (letterView != null) {
                mHandler.sendMessage(msg);
                // The show message goes out first, then the delayed hide 500 ms later.
                mHandler.sendEmptyMessageDelayed(0, 500);
            }
        }
    }

    public ILetterClick getLetterClick() {
        return letterClick;
    }

    public void setLetterClick(ILetterClick letterClick) {
        this.letterClick = letterClick;
    }

    public interface ILetterClick {
        public void onClick(String s);
    }
}
