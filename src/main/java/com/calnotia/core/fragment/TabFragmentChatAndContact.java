/*
 * Hosts the chat list and the contact list in one tab, drives their lifecycle calls by hand and
 * toggles which root is visible. showGroup is the one place that turns mIsChat into view
 * visibility and timer state. onResume, onPause, onHiddenChanged and onDestroy only start or stop
 * the chat list. startChatList and stopChatList, guarded by mChatRunning, make sure the child's
 * onResume and onStop alternate and never repeat. Badge counts are read from SyncThread whenever
 * onCheck is called from outside.
 */
package com.calnotia.core.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnotia.core.R;
import com.calnotia.core.SyncThread;
import com.calnotia.core.activity.chat.ChatUserListActivity;

/**
 * 人脉标签: 标题栏中的切换按钮在聊天列表(ChatListFragment)和人脉列表(ContactListFragment)之间切换。
 * 与TabContactFragment一样, 两个列表不经过FragmentManager, 而是直接调用它们的生命周期方法并把
 * 视图放进本页面, 所以显示、暂停等都由这里转给它们。
 */
public class TabFragmentChatAndContact extends BaseFragment implements View.OnClickListener {

	private ChatListFragment mChatFragment;
	private ContactListFragment mContactFragment;

	private ViewGroup mChatRoot, mContactRoot;
	private View mSearchBar;
	private TextView mTabChat, mTabContact;
	private TextView mChatCount, mFriendCount;

	/**
	 * true显示聊天列表, false显示人脉列表
	 */
	private boolean mIsChat = true;

	/**
	 * 聊天列表的刷新定时器是否在运行(ChatListFragment在onResume中启动, 在onStop中停止)
	 */
	private boolean mChatRunning;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_chat_contact, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View root = getView();
		mChatRoot = (ViewGroup) root.findViewById(R.id.cc_chat_root);
		mContactRoot = (ViewGroup) root.findViewById(R.id.cc_contact_root);
		mSearchBar = root.findViewById(R.id.cc_search_bar);
		mTabChat = (TextView) root.findViewById(R.id.cc_tab_chat);
		mTabContact = (TextView) root.findViewById(R.id.cc_tab_contact);
		mChatCount = (TextView) root.findViewById(R.id.cc_chat_count);
		mFriendCount = (TextView) root.findViewById(R.id.cc_friend_count);
		mTabChat.setOnClickListener(this);
		mTabContact.setOnClickListener(this);
		setRightImage(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterChatUserListActivity();
			}
		}, R.drawable.ic_chat_user_add);

		// The order matters: the child fragments must exist before showGroup may start the chat
		// list and before onCheck calls mContactFragment.
		addFragments();
		showGroup();
		onCheck();
	}

	/**
	 * 两个列表都需要在onCreateView之前拿到标题栏, 人脉列表还需要在onActivityCreated之前拿到搜索栏
	 */
	private void addFragments() {
		// The children inflate with this tab's context and no container, and their views are added
		// to the two roots by hand.
		LayoutInflater inflater = LayoutInflater.from(getView().getContext());

		mChatFragment = new ChatListFragment();
		mChatFragment.setTitleView(getTitleView());
		mChatFragment.setTabFragment(this);
		mChatRoot.addView(mChatFragment.onCreateView(inflater, null, null));
		// Called directly, because these children are never given to a FragmentManager.
		mChatFragment.onActivityCreated(null);

		mContactFragment = new ContactListFragment();
		mContactFragment.setTitleView(getTitleView());
		mContactFragment.setSearchBar(mSearchBar);
		mContactFragment.setTabFragment(this);
		mContactRoot.addView(mContactFragment.onCreateView(inflater, null, null));
		// 其中会加载一次好友列表
		mContactFragment.onActivityCreated(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cc_tab_chat:
			changeGroup(true);
			break;
		case R.id.cc_tab_contact:
			changeGroup(false);
			break;
		default:
			break;
		}
	}

	/**
	 * 切换到聊天列表(true)或人脉列表(false)。在视图创建之前调用时只记下选择, 创建后按它显示
	 */
	public void changeGroup(boolean isChat) {
		// Picking the current list again does nothing, so tapping the selected tab does not reload
		// the contacts.
		if (mIsChat == isChat) {
			return;
		}
		mIsChat = isChat;
		// mChatRoot stays null until onActivityCreated, so an earlier call only records mIsChat
		// and showGroup applies it later.
		if (mChatRoot != null) {
			showGroup();
			if (!mIsChat) {
				// 与再次显示本标签时一样刷新好友列表
				mContactFragment.onHiddenChanged(false);
			}
		}
	}

	private void showGroup() {
		mTabChat.setSelected(mIsChat);
		mTabContact.setSelected(!mIsChat);
		mChatRoot.setVisibility(mIsChat ? View.VISIBLE : View.GONE);
		mContactRoot.setVisibility(mIsChat ? View.GONE : View.VISIBLE);
		mSearchBar.setVisibility(mIsChat ? View.GONE : View.VISIBLE);
		// The chat list runs only while it is selected and this tab is both resumed and visible.
		// Every other case stops it.
		if (mIsChat && isResumed() && !isHidden()) {
			startChatList();
		} else {
			stopChatList();
		}
	}

	/**
	 * 更新聊天未读数和新朋友数的红点
	 */
	public void onCheck() {
		// Returns until onActivityCreated has found the views, and this also keeps the
		// mContactFragment call below from running too early.
		if (mChatCount == null) {
			return;
		}
		int chatCount = 0;
		// Adds up every conversation's unread count and skips null entries. For example, the
		// counts 2, null and 3 give a badge of 5.
		for (Integer count : SyncThread.chatCountMap.values()) {
			if (count != null) {
				chatCount += count;
			}
		}
		setCount(mChatCount, chatCount);
		setCount(mFriendCount, SyncThread.getNewFriendCount());
		mContactFragment.updateNewFriendsCount();
	}

	private void setCount(TextView view, int count) {
		view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		// The text is set even when the badge is hidden, so a count of 0 leaves "0" in the view,
		// just invisible.
		view.setText("" + count);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts only when the chat list is selected and the tab is visible. The contact list
		// needs no resume step here.
		if (mIsChat && !isHidden()) {
			startChatList();
		}
	}

	/**
	 * HomeActivity切换标签时也会直接调用
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopChatList();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hidden changes that arrive before the views exist are ignored.
		if (mChatRoot == null) {
			return;
		}
		if (hidden) {
			stopChatList();
		} else if (mIsChat) {
			if (isResumed()) {
				startChatList();
			}
		} else {
			// Showing the tab while on contacts refreshes the friends, the same call changeGroup
			// makes.
			mContactFragment.onHiddenChanged(false);
		}
	}

	@Override
	public void onDestroy() {
		// Stops the chat list first, so a tab destroyed while showing chats leaves nothing
		// running.
		stopChatList();
		super.onDestroy();
	}

	private void startChatList() {
		// Together with stopChatList, this flag makes start and stop idempotent, so repeated calls
		// never resume the child twice.
		if (!mChatRunning && mChatFragment != null) {
			mChatRunning = true;
			mChatFragment.onResume();
		}
	}

	private void stopChatList() {
		if (mChatRunning) {
			mChatRunning = false;
			mChatFragment.onStop();
		}
	}

	private void enterChatUserListActivity() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ChatUserListActivity.class);
		startActivity(intent);
	}
}
