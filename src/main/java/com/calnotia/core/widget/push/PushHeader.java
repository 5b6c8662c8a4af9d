/*
 * Moves a pull-to-refresh header through four states in response to the list's touch events.
 * onTouch measures the pull and calls setState, the one place that sets the content's height, the
 * progress bar and the hint text together. The header is hidden by giving its content a height of
 * 0, not by changing its visibility. Once a refresh starts, the header stays open and pulls are
 * ignored until the owner calls onRefreshComplete; nothing else closes it.
 */
package com.calnotia.core.widget.push;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Pull-to-refresh header of a list. Pulling the list down while it shows its top opens the header
 * ("下拉刷新", then "松开刷新" once it is fully open); letting go when fully open refreshes:
 * the header stays open ("正在刷新...") and the OnRefreshListener runs. onRefresh() starts the
 * same from code, unless a refresh is already running; onRefreshComplete() closes the header.
 * <p>
 * The header row is added to the list as a header view, or, with addToList false, left to the
 * caller to place (getHeader()) in its own header area. Either way the header watches the list's
 * touches.
 */
public class PushHeader implements View.OnTouchListener {

	/**
	 * Runs on whatever thread calls onRefresh, which is the UI thread when a pull triggers it.
	 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * DONE is closed. PULL is open by less than mHeight, and RELEASE by at least mHeight, so
	 * letting go in RELEASE starts a refresh. REFRESHING holds the header open at mHeight.
	 */
	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	private ListView mListView;
	private LinearLayout mHeader;
	private LinearLayout mContent;
	private ProgressBar mProgressBar;
	private TextView mTvTip;
	private OnRefreshListener mOnRefreshListener;
	private int mHeight;
	private int mState = STATE_DONE;
	private boolean isRecording;
	private float mStartY;

	public PushHeader(ListView listView) {
		this(listView, null);
	}

	public PushHeader(ListView listView, OnRefreshListener listener) {
		this(listView, listener, true);
	}

	public PushHeader(ListView listView, OnRefreshListener listener, boolean addToList) {
		mListView = listView;
		mOnRefreshListener = listener;
		// 50dp is both the pull needed to reach RELEASE and the height held during a refresh; a
		// pull can open the header to twice this.
		mHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
				listView.getResources().getDisplayMetrics());

		mContent = new LinearLayout(listView.getContext());
		mContent.setOrientation(LinearLayout.HORIZONTAL);
		mContent.setGravity(Gravity.CENTER);
		mProgressBar = new ProgressBar(listView.getContext(), null, android.R.attr.progressBarStyleSmall);
		mContent.addView(mProgressBar);
		mTvTip = new TextView(listView.getContext());
		mTvTip.setTextColor(0xFF888888);
		mTvTip.setTextSize(14);
		mTvTip.setPadding(mHeight / 5, 0, 0, 0);
		mContent.addView(mTvTip);

		mHeader = new LinearLayout(listView.getContext());
		mHeader.setOrientation(LinearLayout.VERTICAL);
		// A height of 0 hides the header. setState casts these LinearLayout params, so it may run
		// only after this line.
		mHeader.addView(mContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

		if (addToList) {
			// Not selectable, so a tap on the header never counts as a list item click.
			listView.addHeaderView(mHeader, null, false);
		}
		listView.setOnTouchListener(this);
		setState(STATE_DONE, 0);
	}

	public View getHeader() {
		return mHeader;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/** Opens the header and runs the listener, unless a refresh is running already. */
	public void onRefresh() {
		if (mState == STATE_REFRESHING) {
			return;
		}
		// Opens the header to exactly mHeight, even when the pull had opened it further.
		setState(STATE_REFRESHING, mHeight);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		// Clears any pull tracking left from before the refresh, when onTouch skipped the events
		// that would have cleared it.
		isRecording = false;
		setState(STATE_DONE, 0);
	}

	private void setState(int state, int height) {
		mState = state;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContent.getLayoutParams();
		lp.height = height;
		mContent.setLayoutParams(lp);
		mProgressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		if (state == STATE_REFRESHING) {
			mTvTip.setText("正在刷新...");
		} else if (state == STATE_RELEASE) {
			mTvTip.setText("松开刷新");
		} else {
			mTvTip.setText("下拉刷新");
		}
	}

	private boolean isListOnTop() {
		if (mListView.getFirstVisiblePosition() > 0) {
			return false;
		}
		View first = mListView.getChildAt(0);
		// Position 0 is visible and its top is not above the padding, so nothing is scrolled off.
		// An empty list has no child and counts as at the top.
		return first == null || first.getTop() >= mListView.getPaddingTop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While refreshing, the list scrolls normally and pulls are ignored.
		if (mState == STATE_REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isRecording = isListOnTop();
			mStartY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that began mid-list starts counting once the list reaches its top, measured
			// from the finger's y at that moment.
			if (!isRecording && isListOnTop()) {
				isRecording = true;
				mStartY = event.getY();
			}
			if (isRecording) {
				// Half the finger's way, so the header opens a little slower than the finger.
				int distance = (int) ((event.getY() - mStartY) / 2);
				if (distance > 0) {
					if (mState == STATE_DONE) {
						// The list stops tracking this touch: no scroll, press or click.
						MotionEvent cancel = MotionEvent.obtain(event);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						mListView.onTouchEvent(cancel);
						cancel.recycle();
					}
					// With mHeight at 100 pixels, a 150-pixel drag gives distance 75, so PULL at
					// height 75. A 250-pixel drag gives 125, so RELEASE at 125. From 400 pixels
					// on, the height stays at 200. Consuming the move keeps the list from
					// scrolling.
					setState(distance >= mHeight ? STATE_RELEASE : STATE_PULL, Math.min(distance, mHeight * 2));
					return true;
				} else if (mState != STATE_DONE) {
					// Dragging back to or above the start point closes the header, and later moves
					// pass to the list again.
					setState(STATE_DONE, 0);
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isRecording = false;
			// Letting go when fully open refreshes, a shorter pull closes the header, and in DONE
			// the event passes to the list.
			if (mState == STATE_RELEASE) {
				onRefresh();
				return true;
			} else if (mState == STATE_PULL) {
				setState(STATE_DONE, 0);
				return true;
			}
			break;
		}
		return false;
	}
}
