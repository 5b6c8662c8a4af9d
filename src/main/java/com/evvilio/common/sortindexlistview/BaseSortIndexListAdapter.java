/*
 * Holds the caller's list itself, not a copy, so update, remove and clear act on that list and
 * then refresh the view. A null list becomes a new empty one.
 */
package com.evvilio.common.sortindexlistview;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter over a list sorted by index letter; subclasses build the rows and the sections.
 */
public abstract class BaseSortIndexListAdapter<T> extends BaseAdapter implements SectionIndexer {

	protected Context mCtx;
	protected List<T> mList;

	public BaseSortIndexListAdapter(Context ctx, List<T> list) {
		this.mCtx = ctx;
		this.mList = list == null ? new ArrayList<T>() : list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when an item is removed.
		return position;
	}

	/**
	 * Shows the given list; null shows none.
	 */
	public void update(List<T> list) {
		mList = list == null ? new ArrayList<T>() : list;
		notifyDataSetChanged();
	}

	public void remove(T item) {
		// Removes the first equal item, and refreshes the view only when one was there.
		if (mList.remove(item)) {
			notifyDataSetChanged();
		}
	}

	public void clear() {
		mList.clear();
		notifyDataSetChanged();
	}
}
