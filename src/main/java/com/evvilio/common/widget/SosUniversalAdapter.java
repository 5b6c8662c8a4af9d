/*
 * Base adapter for sectioned lists. getView builds each row through getAmazingView, then asks
 * bindSectionHeader to show or hide the header, depending on whether the row is the first of its
 * section as given by the SectionIndexer methods.
 */
package com.evvilio.common.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * A sectioned adapter: each row is built by getAmazingView, and bindSectionHeader is told whether
 * the row opens its section.
 */
public abstract class SosUniversalAdapter extends BaseAdapter implements SectionIndexer {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = getAmazingView(position, convertView, parent);
		bindSectionHeader(view, position,
				position == getPositionForSection(getSectionForPosition(position)));
		return view;
	}

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	/**
	 * Fills a pinned header view with the section of the given row.
	 */
	public abstract void configurePinnedHeader(View header, int position, int alpha);

	protected abstract void onNextPageRequested(int page);
}
