/*
 * A page for choosing contacts to start a chat, where the choosing is done by the fragment in its
 * layout. The confirm button calls commit, and the fragment can relabel that button through
 * updateRightButton.
 */
package com.calnotia.core.activity.chat;

import android.os.Bundle;
import android.view.View;

import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.fragment.ContcatCheckedListFragment;

public class ChatUserListActivity extends BaseActivity implements ContcatCheckedListFragment.IUpdateButton{
	
	private ContcatCheckedListFragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_user_list);
		setPageTitle(R.string.chat_start);
		// Confirm commits the checked contacts; the fragment closes the page (for a group once the group is made).
		setRightButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				commit();
			}
		}, R.string.confirm);
		
		// This lookup must follow setContentView, because the fragment is found by its id in the
		// inflated layout.
		mFragment = (ContcatCheckedListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentList);
		
	}
	
	/**
	 * Does nothing when the fragment was not found, so the confirm button cannot fail on a null
	 * fragment.
	 */
	private void commit() {
		if(mFragment != null){
			mFragment.commit();
		}
	}

	@Override
	public void updateRightButton(String value) {
		updateUserAction("确认");
		// Replaces the button with the label the fragment passes in, while keeping the same commit
		// action.
		setRightButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				commit();
			}
		}, value);
	}

}
