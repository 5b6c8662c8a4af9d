/*
 * Exposes the friends checked in the adapter, returning an empty list when no adapter is set yet,
 * and reports 0 as its header layout id.
 */
package com.calnotia.core.fragment;

import com.calnotia.core.db.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class AddFriendToGroupGFragment extends ContcatCheckedListFragment{
	
	@Override
	protected int getHeaderViewResourceId() {
		return 0;
	}
	
	
	/**
	 * 选中的好友
	 * @return
	 */
	public List<UserInfo> getCheckedUserList(){
		return mAdapter == null ? new ArrayList<UserInfo>() : mAdapter.getCheckedUserList();
	}
}
