/*
 * Lays out two children in a row: the second child sits as a square at the right edge, and
 * clicking the R.id.he view slides the first child in or out from behind it. A click first goes to
 * the listener given to setOnClickListener, then starts a WidthAnim. Each animation frame writes
 * _width, anim and isShow and requests layout, and onLayout places child 0 from those fields. init
 * runs on the first measure pass, once the children exist.
 */
package com.calnotia.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.calnotia.core.R;
import com.calnotia.core.utils.ViewUtils;

public class HePopView extends LinearLayout {

	View mTextLoc;
	View mTextUserLoc;
	View mHe;
	/**
	 * _width is the visible width at the current frame and width is the animated view's full
	 * measured width. Both are written by WidthAnim and read in onLayout.
	 */
	int _width = 0;
	int width;
	boolean anim;
	boolean isShow;
	OnClickListener listener;

	public HePopView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void init() {
		mHe = findViewById(R.id.he);
		mTextUserLoc = findViewById(R.id.anim_text2);
		mTextLoc = getChildAt(0);
		mTextUserLoc.setVisibility(VISIBLE);
		mHe.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(v);
				// Toggles the state: it shows when the view is currently hidden and hides
				// otherwise.
				mTextUserLoc.startAnimation(new WidthAnim(mTextUserLoc, 400,
						!isShow));
			}
		});
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		listener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		View view = getChildAt(0);
		View view1 = getChildAt(1);
		ViewUtils.measureView(view);
		ViewUtils.measureView(view1);
		int h = Math.max(view1.getMeasuredHeight(), view.getMeasuredHeight());
		// The second child overlaps the first by half its width. For example, widths 200 and 60
		// give 230.
		int w = view.getMeasuredWidth() + view1.getMeasuredWidth() / 2;
		setMeasuredDimension(w, h);

		if (mHe == null) {
			init();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		View view = getChildAt(0);
		View view1 = getChildAt(1);
		ViewUtils.measureView(view);
		ViewUtils.measureView(view1);
		int w0 = Math.max(view1.getMeasuredHeight(), view.getMeasuredHeight());
		// Places the second child as a w0-wide square flush with the right edge.
		view1.layout(r - w0, t, r, b);
		if (anim) {
			// During animation, child 0's right edge stays at the centre of child 1 and its left
			// edge moves. Example: r 300, w0 60, child width 200, width 120, _width 30 give _w
			// 110, so the child spans 160 to 270, clamped so it never starts before l.
			int totalW = r - w0 / 2;
			int _w = view.getMeasuredWidth() - width + _width;
			int start = r - w0/2 - _w;
			start = Math.max(start, l);
			view.layout(start, t, totalW, b);
		} else if (isShow)
			view.layout(l, t, r - w0 / 2, b);
		else {
			// When hidden, only a w0/2-wide strip remains, tucked behind child 1 and shifted 10 px
			// right.
			view.layout(r - w0 + 10, t, r - w0 / 2 + 10, b);
		}
	}

	/**
	 * Animates the visible width of the first child while showing or hiding it.
	 */
	class WidthAnim extends Animation {
		View view;
		ViewGroup.LayoutParams layoutParams;
		boolean toShow;

		public WidthAnim(View _view, long time, boolean toShow) {
			view = _view;
			this.toShow = toShow;
			ViewUtils.measureView(view);
			this.setInterpolator(new DecelerateInterpolator());
			width = view.getMeasuredWidth();
			this.layoutParams = view.getLayoutParams();
			this.setDuration(time);
			this.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(VISIBLE);
				}
			});
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			if (interpolatedTime < 1f) {
				anim = true;
			} else {
				// Only the final frame commits the shown state and clears anim, so onLayout
				// switches to its static branches.
				isShow = toShow;
				anim = false;
			}
			// The visible width grows from 0 to width when showing and shrinks from width to 0
			// when hiding. With width 120 at time 0.25 this gives 30 or 90.
			_width = (int) (width * interpolatedTime);
			if (!toShow)
				_width = width - (int) (width * interpolatedTime);
			requestLayout();
		}
	}
}
