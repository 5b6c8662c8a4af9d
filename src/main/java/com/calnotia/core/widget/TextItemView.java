/*
 * A settings-style row built in code: a left label, a right value TextView with hint, and a
 * trailing arrow image, configured from TextItemView attributes and fields inherited from
 * BaseItemView. When mBottomDividerHeight is 0 the three views sit directly in this horizontal
 * layout. Otherwise the layout turns vertical, with an inner horizontal row followed by a
 * full-width divider line.
 */
package com.calnotia.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnotia.core.R;

public class TextItemView extends BaseItemView {

	private String mRightValue, mTextRightHint;

	private TextView mTvLeft;

	private TextView mTvRight;

	private float mDrawablePadding;

	private float mRightFontSize;

	private int mRightTextColor;

	private int mImgRightId;

	private int mRightTextHintColor;

	private boolean mIsShowTextSelectedHint;

	private boolean mRightSingleLine;

	private boolean mArrowState;

	public TextItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextItemView);
		try {
			// Attributes are read by index, so each index must match the attribute order in
			// R.styleable.TextItemView.
			mArrowState = typedArray.getBoolean(0, false);
			mRightValue = typedArray.getString(1);
			mImgRightId = typedArray.getResourceId(5, R.drawable.ic_more_arrow);
			mDrawablePadding = typedArray.getDimension(6, getResources().getDimensionPixelSize(R.dimen.space_5_dp));
			mRightFontSize = typedArray.getDimension(4, 0);
			mRightTextColor = typedArray.getColor(2, Color.BLACK);
			mRightTextHintColor = typedArray.getColor(3, 0xffbcc2d2);

			mIsShowTextSelectedHint = typedArray.getBoolean(8, true);
			mTextRightHint = typedArray.getString(9);

			mRightSingleLine = typedArray.getBoolean(7, false);
		} finally {
			// Recycled in finally so the TypedArray is released even if a read throws.
			typedArray.recycle();
		}
		// Falls back to the default hint 请选择 when no hint attribute is given.
		if (TextUtils.isEmpty(mTextRightHint)) {
			mTextRightHint = "请选择";
		}
		addViews(context);
	}

	private void addViews(Context ctx) {

		// left
		mTvLeft = new TextView(ctx);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.weight = 0;
		lp.setMargins(0, 0, (int) mLinePadding, 0);
		// A required row shows its label prefixed with "*".
		mTvLeft.setText(mNeedState ? "*" + mLeftValue : mLeftValue);

		if (mLeftFontSize > 0) {
			mTvLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLeftFontSize);
		}
		mTvLeft.setTextColor(mLeftTextColor);
		mTvLeft.setGravity(Gravity.CENTER_VERTICAL);

		// right
		mTvRight = new TextView(ctx);
		// When the selected-hint flag is false the hint is blanked, not hidden.
		mTvRight.setHint(mIsShowTextSelectedHint ? mTextRightHint : "");
		// A hint colour of 0 leaves the TextView's default hint colour in place.
		if (mRightTextHintColor != 0)
			mTvRight.setHintTextColor(mRightTextHintColor);
		LayoutParams lpRight = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 gives the right text all width the label and arrow leave, and its right gravity
		// pushes the text against the arrow.
		lpRight.weight = 1;
		mTvRight.setText(mRightValue);
		mTvRight.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		// Keeps a long value on one line, cut off with an ellipsis at the end.
		if (mRightSingleLine) {
			mTvRight.setTransformationMethod(SingleLineTransformationMethod.getInstance());
			mTvRight.setEllipsize(TextUtils.TruncateAt.END);
			mTvRight.setSingleLine(true);
		}
		if (mRightFontSize > 0) {
			mTvRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRightFontSize);
		}
		mTvRight.setTextColor(mRightTextColor);

		ImageView imageView = new ImageView(getContext());
		imageView.setImageResource(R.drawable.ic_more_arrow);
		imageView.setPadding(getResources().getDimensionPixelSize(R.dimen.space_5_dp), 0, 0, 0);
		// Replaces the default arrow only with a positive resource id; the attribute already
		// defaults to the same arrow.
		if (mImgRightId > 0)
			imageView.setImageResource(mImgRightId);
		// INVISIBLE rather than GONE keeps the arrow's space, so the right text lines up with rows
		// that show it.
		if (!mArrowState)
			imageView.setVisibility(View.INVISIBLE);
		else
			imageView.setVisibility(View.VISIBLE);

		int padding = (int) mLinePadding;

		if (mBottomDividerHeight == 0) {
			setOrientation(LinearLayout.HORIZONTAL);
			setPadding(padding, padding, padding, padding);
			addView(mTvLeft, lp);
			addView(mTvRight, lpRight);
			addView(imageView);
			this.setGravity(Gravity.CENTER_VERTICAL);
		} else {
			setOrientation(LinearLayout.VERTICAL);

			LinearLayout layout = new LinearLayout(ctx);
			layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setPadding(padding, padding, padding, padding);
			layout.addView(mTvLeft, lp);
			layout.addView(mTvRight, lpRight);
			layout.addView(imageView);
			layout.setGravity(Gravity.CENTER_VERTICAL);

			addView(layout);

			// 底部横线
			View divider = new View(ctx);
			// Heights between 0 and 1 px are rounded up to 1 so a thin divider still appears, e.g.
			// 0.5 becomes 1; larger values are truncated, e.g. 2.7 becomes 2.
			int dividerHeight = (mBottomDividerHeight > 0 && mBottomDividerHeight < 1) ? 1 : (int) mBottomDividerHeight;
			divider.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));
			divider.setBackgroundColor(mBottomDividerColor);
			addView(divider);
		}
	}

	public TextView getRightTextView() {
		return mTvRight;
	}

	public void setRightText(String value) {
		mTvRight.setText(value);
	}

	public String getRightText() {
		// Returns the trimmed text, or an empty string when the view has not been created.
		return mTvRight == null ? "" : mTvRight.getText().toString().trim();
	}

	public void setLeftText(String text) {
		if (mTvLeft != null)
			mTvLeft.setText(text);
	}
	
	public String getLeftTextValue(){
		return mTvLeft==null?"":mTvLeft.getText().toString().trim();
	}
	

}
