/*
 * Builds a bare dialog around a ListView that uses the adapter given before showing. A tap hands
 * that row's item to the listener and dismisses the fragment.
 */
package com.calnotia.core.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calnotia.core.R;
import com.evvilio.common.widget.AbstractAdapter;

/**
 * A picker: shows the rows of the adapter given and hands the tapped row's item to the listener,
 * then closes.
 */
public class ListDialogFragment extends DialogFragment {

	public interface IOnItemClickLisenter {
		/** Gets adapter.getItem(position) of the row tapped. */
		void onClick(Object object);
	}

	private AbstractAdapter mAdapter;
	private IOnItemClickLisenter mIOnItemClickLisenter;

	public static ListDialogFragment newInstance() {
		return new ListDialogFragment();
	}

	public void setAbstractAdapter(AbstractAdapter adapter) {
		// Read when the dialog is created, so it must be set before the fragment is shown.
		mAdapter = adapter;
	}

	public void setmIOnItemClickLisenter(IOnItemClickLisenter lisenter) {
		mIOnItemClickLisenter = lisenter;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.dialog_no_border);
		ListView listView = new ListView(getActivity());
		listView.setBackgroundResource(R.drawable.round_rect);
		// A cache colour hint of 0 keeps the list from painting a solid background over the
		// rounded rectangle while it scrolls.
		listView.setCacheColorHint(0);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mIOnItemClickLisenter != null) {
					// The list has no header rows, so the tapped position is also the adapter
					// position.
					mIOnItemClickLisenter.onClick(mAdapter.getItem(position));
				}
				dismiss();
			}
		});
		dialog.setContentView(listView);
		return dialog;
	}
}
