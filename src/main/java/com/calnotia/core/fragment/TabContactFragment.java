/*
 * Contacts tab that embeds a ContactListFragment's view by calling that fragment's lifecycle
 * methods directly instead of using a fragment transaction. It also forwards onResume to the list
 * and exposes a hook to refresh the new-friend count.
 */
package com.calnotia.core.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnotia.core.R;

public class TabContactFragment extends BaseFragment {
	private ContactListFragment mListFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layoutRoot = inflater
				.inflate(R.layout.fragment_tab_contact, null);
		return layoutRoot;
	}

	@Override
	public void onResume() {
		// mListFragment is created in onActivityCreated, which runs before onResume, so it is
		// already set here.
		mListFragment.onResume();
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setPageTitle(R.string.contacts);
		addFragment();
	}

	private void addFragment() {

		mListFragment = new ContactListFragment();
		ViewGroup viewGroup = (ViewGroup) getView().findViewById(
				R.id.viewTabContent);
		// The child's view is built by calling its onCreateView directly and is added by hand into
		// viewTabContent. onActivityCreated(null) is called afterwards so the child sets itself up
		// only once its view exists.
		View view = mListFragment.onCreateView(
				LayoutInflater.from(getView().getContext()), null, null);
		viewGroup.addView(view);
		mListFragment.onActivityCreated(null);
	}

	/**
	 * 更新好友申请
	 */
	public void updateNewFriendView() {
		// This may be called before onActivityCreated has created the list, so the call is skipped
		// while mListFragment is null.
		if (mListFragment != null) {
			mListFragment.updateNewFriendsCount();
		}
	}

}
