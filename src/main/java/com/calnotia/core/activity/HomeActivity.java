package com.calnotia.core.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.calnotia.core.IMApplication;
import com.calnotia.core.IMHandler;
import com.calnotia.core.IMTongjiUtils;
import com.calnotia.core.R;
import com.calnotia.core.SyncThread;
import com.calnotia.core.activity.chat.MayKnowUserListActivity;
import com.calnotia.core.activity.user.TabMyFragment;
import com.calnotia.core.db.dao.UserActionLineDao;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.core.fragment.TabFindFragment;
import com.calnotia.core.fragment.TabFinderFragment;
import com.calnotia.core.fragment.TabFragmentChatAndContact;
import com.calnotia.core.fragment.TrendListFragment;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonAppLeave;
import com.calnotia.core.http.json.JsonAppVersion;
import com.calnotia.core.log.IMLogService;
import com.calnotia.core.model.ActionInfo;
import com.calnotia.core.model.BaseResponse;
import com.calnotia.core.push.PushMessageReceiver;
import com.calnotia.core.service.AppUpgradeService;
import com.calnotia.core.utils.BaiduPushUtils;
import com.evvilio.common.utils.DeviceUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.widget.AlertDialogFragment;
import com.evvilio.common.widget.NoticeDialog;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/***
 * 首页是由tabFragment构成的
 */
public class HomeActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = HomeActivity.class
			.getSimpleName();
	private Timer mTimer = null;
	private IMHandler<HomeActivity> mHandler = new IMHandler<HomeActivity>(
			HomeActivity.this);
	private UserActionLineDao mUserActionLineDao;
	public static final String KEY_REGISTER = "isRegister";
	public static final String KEY_TAB_INDEX = "tabIndex";
	public NoticeDialog mNoticeDialog;

	/**
	 * Values for the KEY_TAB_INDEX extra. 0 to 4 select tab1 to tab5 in init(); any other value
	 * falls back to tab1.
	 */
	public static final int TAB_ACTIVITIES = 0;
	public static final int TAB_CONTACT_CHAT = 1;
	public static final int TAB_USER = 2;
	public static final int TAB_FINDER = 3;
	public static final int TAB_MY = 4;

	private FragmentManager mFragmentManager;
	private Fragment mCurrentFragment;

	ImageView mGuideView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		mGuideView = (ImageView) findViewById(R.id.guide_page);

		if (NetUtils.isNetworkWell(this)) {
			sendRequestUpdate();
		}

		// 发送应用统计事件
		IMTongjiUtils.sendRequestTongjiApp(
				IMApplication.getUserId_2());

		// 查询用户基本信息判断用户是否是第一次注册
		UserDao mUserDao = new UserDao(this);
		UserInfo userInfo = mUserDao.getUserInfoById(IMApplication
				.getUserId_2());
		if (userInfo != null && !TextUtils.isEmpty(userInfo.province)) {
			IMApplication.saveUserInfoRegisterState(true);
		}

		init();
		syncAppAction();
	}

	private TextView mTextFriend, mTextBlog;
	private TextView mTrendCount;

	@Override
	protected void onResume() {
		super.onResume();
		PushManager.startWork(HomeActivity.this,
				0,
				BaiduPushUtils.getMetaValue(HomeActivity.this, "api_key"));
		clearAllNotification();
		startTask();
		if (mCurrentFragment instanceof TabMyFragment) {
			TabMyFragment fragment = (TabMyFragment) mCurrentFragment;
			fragment.loadData();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		stopTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void init() {
		mTextFriend = (TextView) findViewById(R.id.newFriendCount);
		mTextBlog = (TextView) findViewById(R.id.blogCommentCount);
		mTrendCount = (TextView) findViewById(R.id.blogCount);
		mFragmentManager = getSupportFragmentManager();
		// A missing intent or extra opens the activities tab.
		int tabIndex = getSwitchTabIndex();
		View tab = null;
		switch (tabIndex) {
		case TAB_ACTIVITIES:
			tab = findViewById(R.id.tab1);
			break;
		case TAB_CONTACT_CHAT:
			tab = findViewById(R.id.tab2);
			// Only when the activity opens on the chat tab: onCheckedChanged reads the "tabid"
			// extra once and then clears this flag, so later taps on tab2 leave the group as it
			// is.
			isChangeChatGroup = true;
			break;
		case TAB_USER:
			tab = findViewById(R.id.tab3);
			break;
		case TAB_FINDER:
			tab = findViewById(R.id.tab4);
			break;
		case TAB_MY:
			tab = findViewById(R.id.tab5);
			break;
		default:
			tab = findViewById(R.id.tab1);
			break;
		}
		// The highlight is set before the click listeners exist. No other tab is selected yet, so
		// this one is the only highlighted tab.
		tab.setSelected(true);
		tab1 = findViewById(R.id.tab1);
		tab1.setOnClickListener(this);
		tab2 = findViewById(R.id.tab2);
		tab2.setOnClickListener(this);
		tab3 = findViewById(R.id.tab3);
		tab3.setOnClickListener(this);
		tab4 = findViewById(R.id.tab4);
		tab4.setOnClickListener(this);
		tab5 = findViewById(R.id.tab5);
		tab5.setOnClickListener(this);

		// The notice dialog needs both an intent from registration and a stored register state.
		// onCreate sets that state once the user's saved province is non-empty.
		if (isFromRegister()) {
			if (IMApplication.getUserInfoRegisterState()) {
				showNoticeDialog();
			}
		}
		// Shows the starting fragment the same way a tap would.
		onCheckedChanged(tab.getId());
	}

	View tab1;
	View tab2;
	View tab3;
	View tab4;
	View tab5;

	public void onClick(View v) {
		// Clears all five tabs so that only the tapped one stays highlighted.
		tab1.setSelected(false);
		tab2.setSelected(false);
		tab3.setSelected(false);
		tab4.setSelected(false);
		tab5.setSelected(false);
		v.setSelected(true);
		onCheckedChanged(v.getId());
	}

	TrendListFragment trendListFragment;
	TabFragmentChatAndContact tabFragmentChatAndContact;
	TabFindFragment tabFindFragment;
	TabFinderFragment tabFinderFragment;
	TabMyFragment tabMyFragment;

	boolean isChangeChatGroup;

	public void onCheckedChanged(int checkedId) {
		FragmentTransaction tra = mFragmentManager.beginTransaction();
		Fragment tempFragment = null;
		// hide() does not take a fragment through its own lifecycle, so the outgoing fragment is
		// paused by hand.
		if (mCurrentFragment != null) {
			mCurrentFragment.onPause();
		}
		mGuideView.setVisibility(View.GONE);
		switch (checkedId) {
		case R.id.tab1:
			if (trendListFragment == null) {
				trendListFragment = new TrendListFragment();
			}
			tempFragment = trendListFragment;
			insertUserAction("/动态");
			break;
		case R.id.tab2:
			if (tabFragmentChatAndContact == null) {
				tabFragmentChatAndContact = new TabFragmentChatAndContact();
			}
			tempFragment = tabFragmentChatAndContact;

			if (isChangeChatGroup) {
				isChangeChatGroup = false;
				// The extra is parsed as a number, so "2" and "2.0" both give changeGroup(false).
				// Every other value gives changeGroup(true).
				if (2.0 == Double.parseDouble(getIntent().getStringExtra(
						"tabid"))) {
					tabFragmentChatAndContact.changeGroup(false);
				} else {
					tabFragmentChatAndContact.changeGroup(true);
				}
			}
			insertUserAction("/人脉");
			// The scan guide overlay shows on each visit to this tab until the user taps it once.
			if (!IMApplication.getScanGuide()) {
				mGuideView.setImageResource(R.drawable.ip_scan_guide);
				mGuideView.setVisibility(View.VISIBLE);
				mGuideView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mGuideView.setVisibility(View.GONE);
						IMApplication.saveScanGuide(true);
					}
				});
			}
			break;
		case R.id.tab3:
			if (tabFindFragment == null) {
				tabFindFragment = new TabFindFragment();
			}
			tempFragment = tabFindFragment;
			insertUserAction("/创业者");
			break;
		case R.id.tab4:
			if (tabFinderFragment == null) {
				tabFinderFragment = new TabFinderFragment();
			}
			tempFragment = tabFinderFragment;
			insertUserAction("/发现");
			break;
		case R.id.tab5:
			if (tabMyFragment == null) {
				tabMyFragment = new TabMyFragment();
			} else {
				// A reused instance is resumed by hand because show() alone does not refresh it.
				tabMyFragment.onResume();
			}
			insertUserAction("/我");
			tempFragment = tabMyFragment;
			break;
		default:
			break;
		}
		if (mCurrentFragment != null) {
			tra.hide(mCurrentFragment);
		}
		// Each fragment is added once and only shown or hidden afterwards, so its views and state
		// survive tab switches.
		if (tempFragment.isAdded()) {
			tra.show(tempFragment);
		} else {
			tra.add(R.id.viewTabContent, tempFragment);
		}
		mCurrentFragment = tempFragment;
		// Tab switches can happen after the state is saved. This commit does not throw then, but
		// the change may be lost if the activity is recreated.
		tra.commitAllowingStateLoss();
		if (mCurrentFragment == tabFragmentChatAndContact) {
			tabFragmentChatAndContact.onCheck();
		}
		if (mCurrentFragment == trendListFragment) {
			// When there are pending blog counts, the trend list refreshes and both counters go
			// back to zero, which clears the dot that updateNotice draws.
			if (SyncThread.blogCommentCount > 0 || SyncThread.blogCount > 0) {
				trendListFragment.onResume();
				SyncThread.blogCommentCount = 0;
				SyncThread.blogCount = 0;
			}
		}
	}

	// 按返回键时不退出应用，而是退到后台
	@Override
	public void onBackPressed() {
		// 当前是TabFindFragment且它自行处理了返回键
		if (mCurrentFragment instanceof TabFindFragment) {
			TabFindFragment fragment = (TabFindFragment) mCurrentFragment;
			if (fragment.onBackPress()) {
				return;
			}
		}

		// The activity stays alive in the background, so the leave event is sent here rather than
		// in onDestroy.
		sendRequestLeave(); // 加入统计
		clearAllNotification();
		overridePendingTransition(-1, -1);
		stopActivityAnimOneTime(true);
		moveTaskToBack(true); // 退到后台运行
	}

	private void closeService() {
		Intent service = new Intent(this, IMLogService.class);
		stopService(service);
	}

	private void showExitDialog() {
		final AlertDialogFragment dialog = new AlertDialogFragment(
				R.string.dialog_exit);
		dialog.show(getSupportFragmentManager(), "exitDialog");
		dialog.setOnDialogOperationLisenter(new AlertDialogFragment.IOnDialogOperationLisenter() {
			@Override
			public void confirm() {
				exit();
				closeService();
			}

			@Override
			public void cancel() {

			}
		});
	}

	private void sendRequestLeave() {
		JsonAppLeave json = new JsonAppLeave();
		json.sendRequest(new IMJsonHttpHandler());
	}

	// 判断从哪个标签跳转过来的
	private int getSwitchTabIndex() {
		Intent intent = getIntent();
		if (intent != null) {
			return intent.getIntExtra(KEY_TAB_INDEX, TAB_ACTIVITIES);
		}
		return TAB_ACTIVITIES;
	}

	private static final long TASK_SYNC_PERIOD_TIMES = 5000;

	private void startTask() {
		// A cancelled Timer cannot take new tasks. stopTask() nulls it so the next onResume builds
		// a fresh one.
		mTimer = mTimer == null ? new Timer() : mTimer;
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The timer thread only posts. The badge views are updated through mHandler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateNotice();
					}
				});
			}
		}, 0, TASK_SYNC_PERIOD_TIMES);
	}

	private void stopTask() {
		if (mTimer != null) {
			// Stops the polling while the activity is not visible. Pending ticks are dropped.
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}

	/***
	 * 获取所有聊天会话的未读信息总数
	 * 
	 * @return
	 */
	private int getChatMsgCount() {
		int chatNoticeCount = 0;
		if (SyncThread.chatCountMap.size() > 0) {
			for (Map.Entry<Long, Integer> entry : SyncThread.chatCountMap
					.entrySet()) {
				if (entry != null) {
					// Sums the unread counts of all conversations. For example, {1:3, 2:2} gives
					// 5.
					chatNoticeCount += entry.getValue();
				}
			}
		}
		return chatNoticeCount;
	}

	private void updateNotice() {
		// The friend badge merges unread chat messages with new friend requests. For example, 5
		// unread plus 1 request shows "6". At 0 the badge is removed from the layout.
		int friendCount = getChatMsgCount();
		friendCount += SyncThread.getNewFriendCount();
		mTextFriend.setVisibility(friendCount > 0 ? View.VISIBLE : View.GONE);
		mTextFriend.setText(friendCount + "");
		if (tabFragmentChatAndContact != null) {
			tabFragmentChatAndContact.onCheck();
		}
		mTrendCount.setVisibility(View.GONE);
		// The number of trend notices takes priority. Failing that, new blogs or comments show
		// only the mTrendCount marker. INVISIBLE keeps the badge's space in the layout.
		if (SyncThread.noticeTrend > 0) {
			mTextBlog.setVisibility(View.VISIBLE);
			mTextBlog.setText(SyncThread.noticeTrend + "");
		} else if (SyncThread.blogCount > 0 || SyncThread.blogCommentCount > 0) {
			mTrendCount.setVisibility(View.VISIBLE);
			mTextBlog.setVisibility(View.INVISIBLE);
		} else {
			mTextBlog.setVisibility(View.INVISIBLE);
			mTextBlog.setText(SyncThread.noticeTrend + "");
		}
		if (trendListFragment != null) {
			trendListFragment.onCheck();
		}
	}

	/***
	 * 
	 * <B>方法名称：</B>syncAppAction<BR>
	 * <B>概要说明：</B>同步当前应用的所有行为事件<BR>
	 */
	private void syncAppAction() {
		// 确保网络环境良好是同步数据
		if (NetUtils.isNetworkWell(this)) {
			final UserActionLineDao dao = new UserActionLineDao(this);
			// The newest record stays local. Only the older ones are uploaded, and they are
			// deleted only after the server reports success. On failure they stay for the next
			// sync.
			List<ActionInfo> infos = dao.getListExceptLastOne();
			if (infos == null || infos.size() < 1) {
				return;
			}
			IMTongjiUtils.sendRequestUserAction(
					IMApplication.getUserId_2(),
					JsonUtils.obj2String(infos),
					new IMTongjiUtils.ISendLisenter() {

						@Override
						public void onSuccessed(String json) {
							BaseResponse response = JsonUtils.string2Obj(
									json, BaseResponse.class);
							if (response != null && response.isSucessed()) {
								String tip = dao.deleteDataExceptLastOne() ? "用户行为统计删除成功"
										: "清空本地数据失败";
								Log.i(TAG, tip);
							}
						}

						@Override
						public void onFailed(String json) {
							Log.i("DEBUG",
									"sendRequestUserAction.onFailed()--->json="
											+ json);
						}
					});
		}
	}

	private void clearAllNotification() {
		// Resets the receiver's counter together with the system notifications, so both start
		// again from zero.
		PushMessageReceiver.mNotificationsCount = 0;
		NotificationManager nm = (NotificationManager) (this
				.getSystemService(Context.NOTIFICATION_SERVICE)); // 得到通知的服务对象
		try {
			nm.cancelAll();
		} catch (Exception e) {
			e.printStackTrace();
		} // 清除所有通知
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		// Results 256 and 257 go to the find tab only while it is the current fragment. Otherwise
		// they are dropped before reaching super.
		case 256:
			if (mCurrentFragment instanceof TabFindFragment) {
				tabFindFragment.onActivityResult(requestCode, resultCode, data);
			}
			break;
		case 257:
			if (mCurrentFragment instanceof TabFindFragment) {
				tabFindFragment.onActivityResult(requestCode, resultCode, data);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void sendRequestUpdate() {
		JsonAppVersion json = new JsonAppVersion();
		json.sendRequest(new IMJsonHttpHandler() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				Map<String, Object> map = JsonUtils.string2Map(t);
				if (map != null) {
					long versionCode = MapUtils.getValue(map, "v");
					int currentCode = DeviceUtils
							.getAppVersionCode(IMApplication.getContext(),
									getPackageName());
					// A prompt appears only when the server's "v" is strictly newer than the
					// installed version code and a non-empty "link" is given.
					if (versionCode <= currentCode) {
						Log.i(TAG, "App版本检测,当前已经是最新版本!versionCode="
								+ versionCode + ", currentCode=" + currentCode);
						return;
					}
					final String url = MapUtils.getStringValue(map, "link");
					if (TextUtils.isEmpty(url)) {
						Log.i(TAG, "App版本检测,接口返回的下载地址为空!");
						return;
					}
					AlertDialog.Builder alert = new AlertDialog.Builder(
							HomeActivity.this);
					alert.setTitle("软件升级")
							.setMessage("发现新版本,建议立即更新使用.")
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent updateIntent = new Intent(
													HomeActivity.this,
													AppUpgradeService.class);
											updateIntent.putExtra("titleId",R.string.app_name);
											updateIntent.putExtra("url", url);
											startService(updateIntent);
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
					alert.create().show();
				}
			}
		});
	}

	private boolean isFromRegister() {
		Intent intent = getIntent();
		if (intent != null) {
			return intent.getBooleanExtra(KEY_REGISTER, false);
		}
		return false;
	}

	private void showNoticeDialog() {
		if (mNoticeDialog == null) {
			mNoticeDialog = new NoticeDialog(R.string.dialog_home_notice_title,
					R.string.dialog_home_notice_content,
					R.string.dialog_home_notice_btn,
					R.drawable.ic_btn_red);
			mNoticeDialog
					.setIButtonCliclLisenter(new NoticeDialog.IButtonCliclLisenter() {
						@Override
						public void onClick() {
							enterMayKnowUserListActivity();
							IMApplication.saveMaybeFriendPanel(false);
						}
					});
		}
		// Guards against showing the same dialog twice. The stored flag stays true until the user
		// presses its button.
		if (!mNoticeDialog.isVisible()) {
			mNoticeDialog
					.show(getSupportFragmentManager(), "sayHiDialog");
			IMApplication.saveMaybeFriendPanel(true);
		}
	}

	// 进入可能认识的人
	private void enterMayKnowUserListActivity() {
		Intent intent = new Intent();
		intent.setClass(this, MayKnowUserListActivity.class);
		startActivity(intent);
	}

}
