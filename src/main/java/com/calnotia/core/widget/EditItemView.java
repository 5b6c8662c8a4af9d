/*
 * Builds a form row from XML attributes: a left label and an editable field side by side, with a
 * divider line stacked below. The constructor reads this view's own attributes, then addViews
 * combines them with the label, padding and divider settings held by the base class to create and
 * configure both child views. The public methods reach the two children after construction, each
 * guarded against a missing child, and return empty strings instead of null.
 */
package com.calnotia.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnotia.core.R;

public class EditItemView extends BaseItemView {

    /**
     * Background resource for the input field; 0 when the attribute is not set.
     */
    private int mBackGroundId;
    private float mFontSize;
    private boolean mFocusable;
    private boolean mSingleLine;
    private String mHint;
    private TextView mTvLeft;
    private android.widget.EditText mEtRight;
    private int mFontColor;
    private int mMaxLength;
    private int mGravity;
    /**
     * -1 means no input type is applied, so the field keeps its default.
     */
    private int mInputType = -1;

    public EditItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by their index in the EditItemView styleable, and the finally block
        // recycles the array even if a read throws.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EditItemView);
        try {
            mFocusable = array.getBoolean(0, true);
            mSingleLine = array.getBoolean(2, false);
            mBackGroundId = array.getResourceId(1, 0);
            mHint = array.getString(3);
            mFontColor = array.getColor(4, Color.BLACK);
            // 0 keeps the field's default text size, as checked in addViews.
            mFontSize = array.getDimension(5, 0);
            // 0 means no length limit is installed.
            mMaxLength = array.getInt(6, 0);
            mGravity = Gravity.RIGHT;
        } finally {
            array.recycle();
        }
        addViews(context);
    }

    private void addViews(Context context) {
        mTvLeft = new TextView(context);
        mTvLeft.setId(R.id.tv_left);
        // When mNeedState is set, the label gets a leading asterisk, so "Name" shows as "*Name".
        mTvLeft.setText(mNeedState ? "*" + mLeftValue : mLeftValue);
        // The size is already in pixels, so it is passed without conversion; values of zero or
        // below keep the default size.
        if(mLeftFontSize > 0){
            mTvLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLeftFontSize);
        }
        mTvLeft.setTextColor(mLeftTextColor);
        mTvLeft.setGravity(Gravity.CENTER_VERTICAL);

        mEtRight = new android.widget.EditText(context);
        mEtRight.setId(R.id.et_right);
        mEtRight.setGravity(mGravity);
        mEtRight.setFocusable(mFocusable);
        mEtRight.setBackgroundColor(Color.TRANSPARENT);
        if (!TextUtils.isEmpty(mHint)) {
            mEtRight.setHint(mHint);
        }
        if (mSingleLine){
            mEtRight.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            mEtRight.setEllipsize(TextUtils.TruncateAt.END);
            mEtRight.setSingleLine(true);
        }
        // This runs after the transparent colour above and replaces it; a resource id of 0 clears
        // the background.
        mEtRight.setBackgroundResource(mBackGroundId);
        if (mFontSize > 0){
            mEtRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
        }
        mEtRight.setTextColor(mFontColor);
        if (mMaxLength > 0){
            // The filter drops input beyond the limit, so with a limit of 10, pasting 15
            // characters keeps only the first 10.
            InputFilter[] filters = {new InputFilter.LengthFilter(mMaxLength)};
            mEtRight.setFilters(filters);
        }
        if (mInputType != -1){
            mEtRight.setInputType(mInputType);
        }
        // The cast truncates, so a padding of 12.8 px becomes 12 px on all four sides.
        int padding = (int) mLinePadding;
        // Vertical orientation stacks the label row above the divider added later.
        setOrientation(VERTICAL);
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams leftParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        leftParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        RelativeLayout.LayoutParams rightParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // With both rules, the field stretches from the label's right edge to the parent's right
        // edge, so long text cannot overlap the label.
        rightParam.addRule(RelativeLayout.RIGHT_OF, R.id.tv_left);
        layout.addView(mTvLeft, leftParam);
        layout.addView(mEtRight, rightParam);
        addView(layout);

        View divider = new View(context);
        // a fractional divider height is rounded up to one pixel
        int height;
        // Other heights go through the cast, which truncates, so 2.7 becomes 2 and 0 stays 0.
        if (mBottomDividerHeight > 0 && mBottomDividerHeight < 1) {
            height = 1;
        } else {
            height = (int) mBottomDividerHeight;
        }
        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        divider.setBackgroundColor(mBottomDividerColor);
        addView(divider);
    }

    /**
     * Only the inner field changes focusability, and super is not called, so this container's own
     * focusable state is left unchanged. The null check turns calls made before addViews into
     * no-ops.
     */
    @Override
    public void setFocusable(boolean focusable){
        if (mEtRight != null){
            mEtRight.setFocusable(focusable);
        }
    }

    /**
     * Surrounding whitespace is trimmed, so "  42 " returns "42".
     */
    public String getEditTextValue() {
        return mEtRight == null ? "" : mEtRight.getText().toString().trim();
    }

    public void setEditTextValue(String value){
        if (mEtRight != null){
            mEtRight.setText(value);
        }
    }

    public android.widget.EditText getEditText(){
        return mEtRight;
    }

    public void setLeftText(String text){
        if (mTvLeft != null){
            mTvLeft.setText(text);
        }
    }

    public TextView getTextView(){
        return mTvLeft;
    }

    /**
     * The returned label is the text as shown, including any asterisk added when mNeedState is
     * set.
     */
    public String getLeftTextValue(){
        return mTvLeft == null ? "" : mTvLeft.getText().toString().trim();
    }

    /**
     * Watchers attach to the inner field, so they also see text set through setEditTextValue.
     */
    public void addTextChangedListener(TextWatcher textChangedListener){
        if (mEtRight != null){
            mEtRight.addTextChangedListener(textChangedListener);
        }
    }

    /**
     * This is the limit from XML, where 0 means none was set.
     */
    public int getMaxLength() {
        return mMaxLength;
    }
}
