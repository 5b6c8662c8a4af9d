/*
 * Builds, in its constructor, a fixed-height RelativeLayout bar and an empty FrameLayout below it;
 * every part except the title starts gone. The left image and left text share one corner, as do
 * the right pair, so each side setter shows its part, hides the partner and makes the whole view
 * visible. The getters hand out the inner views for direct changes, and getMeasureHeight measures
 * the view on the spot.
 */
package com.calnotia.core.widget.title;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnotia.core.R;

/**
 * The title bar of the screens: a 48dp bar (a title in the middle, an image or a text button on
 * either side, a count tip on the left one) over an empty root, into which a screen may put a
 * strip of its own (e.g. the trend filter). Its background is bg_red unless the layout gives one.
 * A bar that a layout leaves gone shows once a title or a button is set on it.
 */
public class TitleView extends LinearLayout {
	private TextView mTvTitle;
	private ImageView mImgLeft;
	private TextView mTvLeft;
	private TextView mTvLeftTip;
	private ImageView mImgRight;
	private TextView mTvRight;
	private FrameLayout mEmptyRoot;

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// The superclass constructor has already applied any background from the layout, so only a
		// view without one gets bg_red.
		if (getBackground() == null) {
			setBackgroundColor(getResources().getColor(R.color.bg_red));
		}
		// 48dp, for example 72 pixels at density 1.5, is the bar's height and the side images'
		// square size.
		int height = dp(48);
		RelativeLayout bar = new RelativeLayout(context);
		bar.setMinimumHeight(height);

		mImgLeft = newImage(context);
		bar.addView(mImgLeft, newParams(height, height, RelativeLayout.ALIGN_PARENT_LEFT));
		mTvLeft = newText(context, 15);
		bar.addView(mTvLeft, newParams(LayoutParams.WRAP_CONTENT, height, RelativeLayout.ALIGN_PARENT_LEFT));
		mTvLeftTip = newText(context, 10);
		mTvLeftTip.setBackgroundColor(0xFFFFA500);
		mTvLeftTip.setPadding(dp(4), 0, dp(4), 0);
		RelativeLayout.LayoutParams tipParams = newParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				RelativeLayout.ALIGN_PARENT_LEFT);
		// The tip sits 30dp from the left edge and 6dp down, over the right part of a 48dp left
		// button.
		tipParams.leftMargin = dp(30);
		tipParams.topMargin = dp(6);
		bar.addView(mTvLeftTip, tipParams);

		mTvTitle = newText(context, 18);
		// Clears newText's 12dp side padding so the title is centred on its text alone.
		mTvTitle.setPadding(0, 0, 0, 0);
		mTvTitle.setSingleLine(true);
		// Unlike the other parts, the title is visible from the start but empty until setTitle.
		mTvTitle.setVisibility(View.VISIBLE);
		bar.addView(mTvTitle, newParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				RelativeLayout.CENTER_IN_PARENT));

		mImgRight = newImage(context);
		bar.addView(mImgRight, newParams(height, height, RelativeLayout.ALIGN_PARENT_RIGHT));
		mTvRight = newText(context, 15);
		bar.addView(mTvRight, newParams(LayoutParams.WRAP_CONTENT, height, RelativeLayout.ALIGN_PARENT_RIGHT));
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, height));

		mEmptyRoot = new FrameLayout(context);
		addView(mEmptyRoot, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * applyDimension returns a float, and the cast truncates it: 4dp at density 1.33 is 5.32, so 5
	 * pixels.
	 */
	private int dp(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private ImageView newImage(Context context) {
		ImageView view = new ImageView(context);
		view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		view.setVisibility(View.GONE);
		return view;
	}

	/** White text, hidden until set; buttons get a padding of 12dp on either side. */
	private TextView newText(Context context, int sp) {
		TextView view = new TextView(context);
		view.setTextColor(Color.WHITE);
		view.setTextSize(sp);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setPadding(dp(12), 0, dp(12), 0);
		view.setVisibility(View.GONE);
		return view;
	}

	private RelativeLayout.LayoutParams newParams(int width, int height, int rule) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(rule);
		// Side parts also get CENTER_VERTICAL; CENTER_IN_PARENT already centres in both
		// directions.
		if (rule != RelativeLayout.CENTER_IN_PARENT) {
			params.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		return params;
	}

	public void setTitle(int resId, OnClickListener listener) {
		setTitle(getContext().getString(resId), listener);
	}

	/** listener handles a tap on the title (null: none). */
	public void setTitle(String title, OnClickListener listener) {
		mTvTitle.setText(title);
		mTvTitle.setOnClickListener(listener);
		setVisibility(View.VISIBLE);
	}

	public TextView getTitleTextView() {
		return mTvTitle;
	}

	/** Shows the right text button in place of the right image. */
	public void setRightBtn(String text, OnClickListener listener) {
		mTvRight.setText(text);
		mTvRight.setOnClickListener(listener);
		mTvRight.setVisibility(View.VISIBLE);
		mImgRight.setVisibility(View.GONE);
		setVisibility(View.VISIBLE);
	}

	public void setRightBtn(int resId, OnClickListener listener) {
		setRightBtn(getContext().getString(resId), listener);
	}

	/** Shows the right image button in place of the right text. */
	public void setRightImg(int resId, OnClickListener listener) {
		mImgRight.setImageResource(resId);
		mImgRight.setOnClickListener(listener);
		mImgRight.setVisibility(View.VISIBLE);
		mTvRight.setVisibility(View.GONE);
		setVisibility(View.VISIBLE);
	}

	public ImageView getRightImg() {
		return mImgRight;
	}

	public TextView getRightText() {
		return mTvRight;
	}

	/** Shows the left image button in place of the left text. */
	public void setLeftImg(int resId, OnClickListener listener) {
		mImgLeft.setImageResource(resId);
		mImgLeft.setOnClickListener(listener);
		mImgLeft.setVisibility(View.VISIBLE);
		mTvLeft.setVisibility(View.GONE);
		setVisibility(View.VISIBLE);
	}

	/** Shows the left text button in place of the left image. */
	public void setLeftBtn(int resId, OnClickListener listener) {
		// setText takes the resource id directly, which gives the same text as the String setters.
		mTvLeft.setText(resId);
		mTvLeft.setOnClickListener(listener);
		mTvLeft.setVisibility(View.VISIBLE);
		mImgLeft.setVisibility(View.GONE);
		setVisibility(View.VISIBLE);
	}

	/** A count (e.g. new notices) on the left button. */
	public void setLeftTip(String tip) {
		mTvLeftTip.setText(tip);
		// The tip shows whichever left part is visible. Only hideLeftTip hides it, and that call
		// leaves the view itself visible.
		mTvLeftTip.setVisibility(View.VISIBLE);
		setVisibility(View.VISIBLE);
	}

	public void hideLeftTip() {
		mTvLeftTip.setVisibility(View.GONE);
	}

	public void setTitleBackgroud(Drawable drawable) {
		// Replaces bg_red or the layout's background for the whole view, bar and empty root alike.
		setBackgroundDrawable(drawable);
	}

	/** The container under the bar for a screen's own strip. */
	public ViewGroup getEmptyRoot() {
		// Its height wraps its content, so while it stays empty the view is just the bar's 48dp.
		return mEmptyRoot;
	}

	/**
	 * The height the bar and the empty root's content need, measured at once, so it is known
	 * before the first layout (for spacers as tall as the title).
	 */
	public int getMeasureHeight() {
		// UNSPECIFIED on both axes lets each child take its natural size. The result stays the
		// measured size until the next layout pass measures again.
		int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		measure(spec, spec);
		return getMeasuredHeight();
	}
}
