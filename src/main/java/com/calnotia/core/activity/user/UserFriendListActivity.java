/*
 * Hosts the UserFriendListFragment declared in its layout and starts it for one user. onCreate
 * passes the "userId" extra, 0 when absent, to setUserId and only then calls onRefresh, so the id
 * is in place before the first load. If the layout's fragment is of another type, nothing is
 * loaded.
 */
package com.calnotia.core.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.fragment.UserFriendListFragment;

public class UserFriendListActivity extends BaseActivity {
	/**
	 * UserDetailFragment uses this key when it opens this screen for a profile's mutual friends.
	 */
	public static final String KEY_USER_ID = "userId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_friend_list);
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.fragmentList);
		if (fragment instanceof UserFriendListFragment) {
			UserFriendListFragment uFragment = (UserFriendListFragment) fragment;
			uFragment.setUserId(getIntentUserId());
			uFragment.onRefresh();
		}
	}

	private long getIntentUserId() {
		long userId = 0;
		Intent intent = getIntent();
		if (intent != null) {
			userId = intent.getLongExtra(KEY_USER_ID, 0);
		}
		return userId;
	}
}
