/*
 * Shows smiley names in a seven-column grid and reports taps to a listener: any item except the
 * last is passed to onSelected with its name, and the last item triggers onDelete. newInstance
 * stores the list and listener directly in fields rather than in the argument Bundle. onCreateView
 * builds the grid in code, and onActivityCreated then attaches the adapter and click handler to
 * that grid.
 */
package com.calnotia.core.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calnotia.core.R;
import com.calnotia.core.adapter.SmileyAdapter;

import java.util.List;

public final class SmileyFragment extends Fragment {

	public static interface SmileyOnItemClickLisenter {
		void onSelected(String name);

		void onDelete();
	}

	private static final int COLUMNS_NUM = 7;

	private GridView mGridView;
	private List<String> mList;
	private SmileyOnItemClickLisenter mSmileyOnItemClickLisenter;

	/**
	 * Both values live only in fields, so a fragment built by the framework's no-argument
	 * constructor starts with a null list and a null listener.
	 */
	public static SmileyFragment newInstance(List<String> list,
			SmileyOnItemClickLisenter l) {
		SmileyFragment f = new SmileyFragment();
		f.mList = list;
		f.mSmileyOnItemClickLisenter = l;

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The grid is created in code, so neither the inflater nor the container is used, and no
		// layout resource is involved.
		mGridView = new GridView(getActivity());
		mGridView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mGridView.setNumColumns(COLUMNS_NUM);
		mGridView.setVerticalSpacing(getResources().getDimensionPixelSize(
				R.dimen.space_10_dp));
		return mGridView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateView, so mGridView already exists when the adapter and listener
		// are set on it.
		SmileyAdapter adapter = new SmileyAdapter(getActivity(), mList);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(mGridViewClickLisenter);
	}

	// the last grid item is the delete key
	private AdapterView.OnItemClickListener mGridViewClickLisenter = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			SmileyAdapter adapter = (SmileyAdapter) parent.getAdapter();
			int size = adapter.getCount();
			String name = adapter.getItem(position);
			// Only the final position counts as the delete key. For example, with a count of 21,
			// positions 0 to 19 call onSelected and position 20 calls onDelete. The name is read
			// for the delete item too but is not used there.
			if (position != size - 1) {
				if (mSmileyOnItemClickLisenter != null) {
					mSmileyOnItemClickLisenter.onSelected(name);
				}

			} else {
				if (mSmileyOnItemClickLisenter != null) {
					mSmileyOnItemClickLisenter.onDelete();
				}
			}
		}
	};

}
