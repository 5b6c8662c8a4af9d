/*
 * Drives load-more paging for a ListView through three flags: hasMore from the last reported page,
 * isLoading for a request in flight, and isFail from the last error. loadMore fires only when
 * there are more pages and neither of the other flags is set, so at most one request runs at a
 * time. Every report clears isLoading and refreshes the row through updateView. Scroll events
 * reach loadMore through a posted Runnable; taps reach it directly after clearing isFail.
 */
package com.calnotia.core.widget;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnotia.core.R;

/**
 * Paging footer of a list. It adds a footer row to the list, sets the adapter and becomes the
 * list's scroll listener (passing scroll events on to the listener of setOnScrollListener). When
 * the footer row scrolls into view and there is a next page, it asks the ILoadMoreListener for
 * getNextPage(); a tap on the row asks again after a failure.
 * <p>
 * The caller reports each reply: updateStatus(pagenum, totalpage) for lists paged by number (the
 * next page is pagenum + 1, there is one while pagenum < totalpage; 0/0 means nothing known yet),
 * update(endId) for lists paged by the end_id cursor (endId is the next page, 0 means the end),
 * updateFooterFail() after a failed request (no paging until the row is tapped or a new status
 * arrives). With no next page the row shows nothing.
 */
public class PageFooter implements AbsListView.OnScrollListener {

	public interface ILoadMoreListener {
		void loadMore(int nextPage);
	}

	private ListView mListView;
	private LinearLayout mFooter;
	private View mContent;
	private ProgressBar mProgressBar;
	private TextView mTvText;
	private ILoadMoreListener mLoadMoreListener;
	private AbsListView.OnScrollListener mOnScrollListener;
	/**
	 * The page handed to loadMore next: a page number or an end_id, as the constructor chose.
	 */
	private int mNextPage;
	/**
	 * All false at first, so the row stays empty and no request is made until the first reply is
	 * reported.
	 */
	private boolean hasMore;
	private boolean isLoading;
	private boolean isFail;

	public PageFooter(ListView listView, ListAdapter adapter) {
		this(listView, adapter, false);
	}

	/**
	 * isEndId: the list pages by the end_id cursor, whose first page is 0; otherwise by page
	 * number, whose first page is 1.
	 */
	public PageFooter(ListView listView, ListAdapter adapter, boolean isEndId) {
		mListView = listView;
		mNextPage = isEndId ? 0 : 1;
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				listView.getResources().getDisplayMetrics());

		LinearLayout content = new LinearLayout(listView.getContext());
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(Gravity.CENTER);
		content.setPadding(padding, padding, padding, padding);
		mProgressBar = new ProgressBar(listView.getContext(), null, android.R.attr.progressBarStyleSmall);
		content.addView(mProgressBar);
		mTvText = new TextView(listView.getContext());
		mTvText.setTextColor(0xFF888888);
		mTvText.setTextSize(14);
		mTvText.setPadding(padding / 2, 0, 0, 0);
		content.addView(mTvText);
		mContent = content;

		mFooter = new LinearLayout(listView.getContext());
		// The footer row holds the content, so hiding the content leaves an empty row in the list.
		mFooter.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isFail = false;
				// Clearing isFail lets a tap retry; with no failure, a tap just asks for the next
				// page if none is loading.
				loadMore();
			}
		});

		// A list hosting several pages in turn (the user page tabs) keeps one paging row only.
		View old = (View) listView.getTag(R.id.page_footer);
		if (old != null) {
			listView.removeFooterView(old);
		}
		listView.setTag(R.id.page_footer, mFooter);
		// Added as not selectable and before setAdapter, so the list wraps the adapter with the
		// footer from the start.
		listView.addFooterView(mFooter, null, false);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		updateView();
	}

	public void setLoadMoreListener(ILoadMoreListener listener) {
		mLoadMoreListener = listener;
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	public int getNextPage() {
		return mNextPage;
	}

	/** A reply of page pagenum out of totalpage pages. */
	public void updateStatus(int pagenum, int totalpage) {
		// E.g. pagenum 2 of 3 gives next page 3 with more to come; 3 of 3 gives none; 0 of 0 gives
		// next page 1 with none to come.
		mNextPage = pagenum + 1;
		hasMore = pagenum < totalpage;
		isLoading = false;
		isFail = false;
		updateView();
	}

	/** A reply whose next page (end_id) is nextPage; 0 means there is none. */
	public void update(int nextPage) {
		mNextPage = nextPage;
		// A negative end_id also counts as no next page.
		hasMore = nextPage > 0;
		isLoading = false;
		isFail = false;
		updateView();
	}

	public void updateFooterFail() {
		// mNextPage stays as it was, so a retry asks for the same page again.
		isLoading = false;
		isFail = true;
		updateView();
	}

	private void loadMore() {
		if (hasMore && !isLoading && !isFail && mLoadMoreListener != null) {
			// Set before calling out, so a listener that reports synchronously leaves the row in
			// its final state and not stuck on loading.
			isLoading = true;
			updateView();
			mLoadMoreListener.loadMore(mNextPage);
		}
	}

	private void updateView() {
		if (!hasMore) {
			// Only the content is hidden; the footer row stays in the list with nothing to show.
			mContent.setVisibility(View.GONE);
			return;
		}
		mContent.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		if (isLoading) {
			mTvText.setText("正在加载...");
		} else if (isFail) {
			mTvText.setText("加载失败，点击重试");
		} else {
			mTvText.setText("加载更多");
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		// The footer row is in view. The request is posted, as onScroll also runs while the list
		// lays out.
		if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
				&& hasMore && !isLoading && !isFail) {
			// Several scroll events can post before the first Runnable runs; loadMore checks
			// isLoading again, so only the first one asks.
			mListView.post(new Runnable() {
				@Override
				public void run() {
					loadMore();
				}
			});
		}
	}
}
