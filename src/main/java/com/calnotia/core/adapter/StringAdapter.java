/*
 * Spinner adapter over a list of strings that keeps the selected index and whether to highlight it
 * in plain fields.
 */
package com.calnotia.core.adapter;

import android.content.Context;

import java.util.List;

public class StringAdapter extends SpinnerAdapter<String> {
	/**
	 * Selection starts at index 0 with highlighting off; the setters only store values, so rows
	 * change on their next bind.
	 */
	private int mSelectedIndex;
	private boolean mSelectable;

	public StringAdapter(Context context, List<String> data) {
		super(context, data);
	}

	public StringAdapter(Context context, List<String> data, int minWidth) {
		super(context, data, minWidth);
	}

	@Override
	public String getText(int position) {
		return data == null ? "" : data.get(position);
	}

	@Override
	public int getSelectedItemIndex() {
		return mSelectedIndex;
	}

	@Override
	public boolean getSelectable() {
		return mSelectable;
	}

	public void setSelectedItemIndex(int index) {
		this.mSelectedIndex = index;
	}

	public void setSelectable(boolean selectable) {
		this.mSelectable = selectable;
	}
}
