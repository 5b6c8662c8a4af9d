/*
 * Base list adapter that holds a caller's list and context and delegates row building to
 * createView with a shared inflater. The list-editing methods change the held list in place and
 * then call notifyDataSetChanged, so the attached list view redraws. A null list counts as empty.
 */
package com.evvilio.common.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over the list it is given (not a copy). Each change notifies the view. The row
 * id is the position, so callers may index the data with it.
 */
public abstract class AbstractAdapter<T> extends BaseAdapter {

	protected Context context;
	protected LayoutInflater mInflater;
	protected List<T> data;

	public AbstractAdapter(Context context, List<T> data) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.data = data;
	}

	/**
	 * parent is not passed on, so implementations inflate rows without it.
	 */
	public abstract View createView(int position, View convertView, LayoutInflater inflater);

	@Override
	public int getCount() {
		// null data counts as an empty list.
		return data == null ? 0 : data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView, mInflater);
	}

	public List<T> getList() {
		return data;
	}

	public void setList(List<T> list) {
		// A null list is allowed and shows no rows.
		data = list;
		notifyDataSetChanged();
	}

	/**
	 * Shows the given list in place of the current one.
	 */
	public void change(List<T> list) {
		setList(list);
	}

	/**
	 * Appends the rows after the current ones.
	 */
	public void addMore(List<T> list) {
		if (list == null) {
			return;
		}
		if (data == null) {
			// When no list is held, the given list itself is adopted, so later edits change the
			// caller's list.
			data = list;
		} else {
			data.addAll(list);
		}
		notifyDataSetChanged();
	}

	public void add(T item) {
		data.add(item);
		notifyDataSetChanged();
	}

	public void remove(T item) {
		// Removes the first equal item and refreshes only if something was removed.
		if (data != null && data.remove(item)) {
			notifyDataSetChanged();
		}
	}

	public void clear() {
		if (data != null) {
			data.clear();
		}
		// Notifies even when there is no list, so the view still refreshes.
		notifyDataSetChanged();
	}
}
