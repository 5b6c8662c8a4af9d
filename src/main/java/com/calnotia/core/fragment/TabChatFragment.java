/*
 * Chat tab that inflates the shared tab layout and sets its page title to the chat string. It also
 * has private helpers to place a ChatListFragment into the tab content area and to open the chat
 * user list screen.
 */
package com.calnotia.core.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnotia.core.R;
import com.calnotia.core.activity.chat.ChatUserListActivity;

public class TabChatFragment extends BaseFragment {

	private ChatListFragment mListFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null root returns the layout's own root view, unattached to the
		// container.
		View layoutRoot = inflater.inflate(R.layout.fragment_tab_item, null);
		return layoutRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setPageTitle(R.string.chat);
	}

	/**
	 * The list is added through the child fragment manager, so it lives inside this fragment's
	 * lifecycle and is placed in viewTabContent.
	 */
	private void addFragment() {
		mListFragment = new ChatListFragment();
		FragmentTransaction transaction = getChildFragmentManager()
				.beginTransaction();
		transaction.add(R.id.viewTabContent, mListFragment).commit();

	}

	private void enterChatUserListActivity() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ChatUserListActivity.class);
		startActivity(intent);
	}

}
