/*
 * Draws one circle per ViewPager page along a row or column, with a filled circle for the current
 * page. It becomes the pager's page-change listener, keeps the position, offset and scroll state
 * it reports, and forwards each event to its own listener. onDraw reads those fields. With snap
 * on, the fill jumps on selection. Otherwise it slides with the scroll offset. onMeasure sizes the
 * row from the page count and radius, so it must be bound with setViewPager before it can draw.
 */
package com.evvilio.common.viewpagerindicator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evvilio.common.R;

/**
 * One circle per page of a ViewPager, the current page's filled. Reads the CirclePageIndicator
 * attributes (orientation, centered, colors, radius, stroke width, snap).
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private float mRadius;
	private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	/**
	 * Updated only in onPageSelected, and read only when snap is on.
	 */
	private int mSnapPage;
	private float mPageOffset;
	/**
	 * Kept so onPageSelected knows whether a scroll is under way.
	 */
	private int mScrollState;
	private int mOrientation;
	private boolean mCentered;
	private boolean mSnap;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final Resources res = getResources();
		// Values from the view's attributes or style, and each falls back to the library's default
		// resources.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);
		mCentered = a.getBoolean(R.styleable.CirclePageIndicator_centered,
				res.getBoolean(R.bool.default_circle_indicator_centered));
		mOrientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation,
				res.getInteger(R.integer.default_circle_indicator_orientation));
		mPaintPageFill.setStyle(Paint.Style.FILL);
		mPaintPageFill.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor,
				res.getColor(R.color.default_circle_indicator_page_color)));
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor,
				res.getColor(R.color.default_circle_indicator_stroke_color)));
		mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth,
				res.getDimension(R.dimen.default_circle_indicator_stroke_width)));
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor,
				res.getColor(R.color.default_circle_indicator_fill_color)));
		mRadius = a.getDimension(R.styleable.CirclePageIndicator_radius,
				res.getDimension(R.dimen.default_circle_indicator_radius));
		mSnap = a.getBoolean(R.styleable.CirclePageIndicator_snap,
				res.getBoolean(R.bool.default_circle_indicator_snap));
		Drawable background = a.getDrawable(R.styleable.CirclePageIndicator_android_background);
		if (background != null) {
			setBackgroundDrawable(background);
		}
		// The TypedArray must be recycled once all values are read.
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = mViewPager == null || mViewPager.getAdapter() == null ? 0
				: mViewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		// After the adapter shrinks, the stored page can be past the end. Moving the pager
		// invalidates, and drawing happens on the next pass.
		if (mCurrentPage >= count) {
			setCurrentItem(count - 1);
			return;
		}
		boolean horizontal = mOrientation == LinearLayout.HORIZONTAL;
		int longSize = horizontal ? getWidth() : getHeight();
		int longPaddingBefore = horizontal ? getPaddingLeft() : getPaddingTop();
		int longPaddingAfter = horizontal ? getPaddingRight() : getPaddingBottom();
		int shortPaddingBefore = horizontal ? getPaddingTop() : getPaddingLeft();

		// Centers are three radii apart: a diameter plus a one-radius gap.
		float threeRadius = mRadius * 3;
		float shortOffset = shortPaddingBefore + mRadius;
		float longOffset = longPaddingBefore + mRadius;
		if (mCentered) {
			// For example, width 300, no padding, radius 10 and 5 pages give a first center at 10
			// + 150 - 75 = 85, then 115, 145, 175 and 205.
			longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f)
					- ((count * threeRadius) / 2.0f);
		}
		float pageFillRadius = mRadius;
		if (mPaintStroke.getStrokeWidth() > 0) {
			// The stroke is centered on the radius, so shrinking the fill by half its width keeps
			// the fill inside the stroke.
			pageFillRadius -= mPaintStroke.getStrokeWidth() / 2.0f;
		}
		for (int i = 0; i < count; i++) {
			float drawLong = longOffset + (i * threeRadius);
			float x = horizontal ? drawLong : shortOffset;
			float y = horizontal ? shortOffset : drawLong;
			if (mPaintPageFill.getAlpha() > 0) {
				canvas.drawCircle(x, y, pageFillRadius, mPaintPageFill);
			}
			// The radii differ only when there is a stroke, so the outline is drawn only then.
			if (pageFillRadius != mRadius) {
				canvas.drawCircle(x, y, mRadius, mPaintStroke);
			}
		}
		// For example, page 1 at offset 0.5 without snap puts the fill 1.5 x 3 radii from the
		// first center.
		float cx = (mSnap ? mSnapPage : mCurrentPage) * threeRadius;
		if (!mSnap) {
			cx += mPageOffset * threeRadius;
		}
		float x = horizontal ? longOffset + cx : shortOffset;
		float y = horizontal ? shortOffset : longOffset + cx;
		canvas.drawCircle(x, y, mRadius, mPaintFill);
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Rebinding the same pager would otherwise reset its listener for nothing.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			// The pager holds one listener. Callers who want page events should register them
			// here, and they will be forwarded.
			mViewPager.setOnPageChangeListener(null);
		}
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = view;
		mViewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mViewPager.setCurrentItem(item);
		// Set directly so the fill moves at once, before any scroll callback arrives.
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// position is the page at the left or top of the scroll, and the offset runs from 0 up to
		// 1 toward the next page.
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Without snap, onPageScrolled already moves the fill during a scroll, so a selection only
		// sets it when the pager is idle.
		if (mSnap || mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			mSnapPage = position;
			invalidate();
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The row's axis gets the count-based size, and the other axis gets one diameter.
		if (mOrientation == LinearLayout.HORIZONTAL) {
			setMeasuredDimension(measureLong(widthMeasureSpec), measureShort(heightMeasureSpec));
		} else {
			setMeasuredDimension(measureShort(widthMeasureSpec), measureLong(heightMeasureSpec));
		}
	}

	/**
	 * Along the row: room for every circle and the gaps between them.
	 */
	private int measureLong(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// With no adapter, the count is unknown, so the offered size is taken.
		if (specMode == MeasureSpec.EXACTLY || mViewPager == null || mViewPager.getAdapter() == null) {
			return specSize;
		}
		int count = mViewPager.getAdapter().getCount();
		int padding = mOrientation == LinearLayout.HORIZONTAL ? getPaddingLeft() + getPaddingRight()
				: getPaddingTop() + getPaddingBottom();
		// For example, 5 pages, radius 10 and no padding give 100 + 40 + 1 = 141.
		int result = (int) (padding + (count * 2 * mRadius) + (count - 1) * mRadius + 1);
		// AT_MOST clamps to the offered size, and UNSPECIFIED takes the full result.
		return specMode == MeasureSpec.AT_MOST ? Math.min(result, specSize) : result;
	}

	/**
	 * Across the row: one circle's diameter.
	 */
	private int measureShort(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			return specSize;
		}
		int padding = mOrientation == LinearLayout.HORIZONTAL ? getPaddingTop() + getPaddingBottom()
				: getPaddingLeft() + getPaddingRight();
		// For example, radius 10 and no padding give 21.
		int result = (int) (2 * mRadius + padding + 1);
		return specMode == MeasureSpec.AT_MOST ? Math.min(result, specSize) : result;
	}
}
