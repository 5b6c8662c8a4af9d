/*
 * Shows suggested new friends in three tabs (incoming requests, mobile contacts, weibo friends)
 * and lets the user act on them. One JsonNewFriendList request returns every entry. update() sorts
 * the entries by their from tag into three backing lists, and switchTab() copies the checked tab's
 * list into that tab's adapter. While the activity is resumed, a Timer posts updateCount() through
 * mHandler every five seconds to refresh the badges of the unchecked tabs from SyncThread counts.
 * Row actions send accept, say-hi and delete requests, and each success handler patches the
 * backing list and the adapter in place.
 */
package com.calnotia.core.activity.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.IMHandler;
import com.calnotia.core.R;
import com.calnotia.core.SyncThread;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.MobileContactListActivity;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNewFriendList;
import com.calnotia.core.http.json.JsonNewFriendRemove;
import com.calnotia.core.http.json.JsonSayHi;
import com.calnotia.core.http.json.JsonUserRequestAllow;
import com.calnotia.core.http.json.JsonUserRequestClear;
import com.calnotia.core.model.JsonResponse;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;
import com.evvilio.common.widget.AlertDialogFragment;
import com.evvilio.common.widget.CustomRadioGroup;
import com.evvilio.common.widget.EditTextDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NewFriendListActivity  extends BaseActivity implements CustomRadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	/**
	 * Values of User.from that update() uses to sort entries into the three lists, and the tag
	 * that clear() sends for the checked tab.
	 */
	private static final String FROM_REQUEST = "greeting";
	private static final String FROM_MOBILE = "mobile";
	private static final String FROM_WEIBO = "weibo";
	/**
	 * Badge timer period in milliseconds: 5 * 1000 = 5000, so updateCount runs every five seconds
	 * while the activity is resumed.
	 */
	private static final long TASK_SYNC_PERIOD_TIMES = 5 * 1000;
	
	private ListView mListView;
	private CustomRadioGroup mTabBar;
	private RadioButton mTabFriendRequest, mTabMobileContact, mTabWeiBoFriend;
	private TextView mTvFriendRequestCount, mTvMobileContactCount, mTvWeiboFriendCount;
	
	/**
	 * Long-press menu labels loaded from R.array.list_op; only a label equal to R.string.delete
	 * leads to an action.
	 */
	private String[] mOperations;
	
	/**
	 * Points to the list header's tv_tips after onCreate, so tips set later appear inside the list
	 * header.
	 */
	private TextView mTvTips;
	private String mPhoneTips, mWeiboTips;

	private FriendRequestAdapter mFriendRequestAdapter;
	private MobileContactAdapter mMobileContactAdapter;
	private WeiBoFriendAdapter mWeiBoFriendAdapter;
	/**
	 * Full per-source lists rebuilt by update(). Each adapter gets a copy of its list in
	 * switchTab, so a removal must be applied to both the adapter and the list, as clear() and
	 * showDeleteConfirmDialog do.
	 */
	private List<User> mFriendRequestList = new ArrayList<User>();
	private List<User> mMobileContactList = new ArrayList<User>();
	private List<User> mWeiBoFriendList = new ArrayList<User>();
	
	private EditTextDialog mSayHiDialog;
	
	/**
	 * Timer ticks post through this handler so that updateCount runs via the handler rather than
	 * directly on the Timer thread.
	 */
	private IMHandler<NewFriendListActivity> mHandler = new IMHandler<NewFriendListActivity>(this);
	
	/**
	 * Null while paused. A cancelled Timer cannot accept new tasks, so stopTask drops it and
	 * startTask creates a fresh one.
	 */
	private Timer mTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friends);
		findViews();
		init();
		// The first two children of the header are made INVISIBLE, so they keep their space but
		// show nothing. The header is added as non-selectable, and the click handlers skip its row
		// by checking for a negative id.
		ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_head_new_friend, null);
		view.getChildAt(0).setVisibility(View.INVISIBLE);
		view.getChildAt(1).setVisibility(View.INVISIBLE);
		// Replaces the tips view found in findViews with the header's copy.
		mTvTips = (TextView) view.findViewById(R.id.tv_tips);
		mListView.addHeaderView(view, null, false);
		mListView.setHeaderDividersEnabled(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume refetches all lists and restarts the badge timer, and onPause stops the
		// timer again.
		sendRequestNewFriends();
		startTask();
		SyncThread.friendRequestList.clear();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopTask();
	}
	
	@Override
	protected void onDestroy() {
		mFriendRequestList.clear();
		mMobileContactList.clear();
		mWeiBoFriendList.clear();
		super.onDestroy();
	}
	
	private void findViews(){
		mTabBar =  (CustomRadioGroup) findViewById(R.id.tab_bar);
		mTabFriendRequest = (RadioButton)mTabBar.findViewById(R.id.rb_friend_request);
		mTabMobileContact = (RadioButton)mTabBar.findViewById(R.id.rb_mobile_contact);
		mTabWeiBoFriend = (RadioButton)mTabBar.findViewById(R.id.rb_weibo_friend);
		mTvFriendRequestCount = (TextView)mTabBar.findViewById(R.id.tv_friend_request);
		mTvMobileContactCount = (TextView)mTabBar.findViewById(R.id.tv_mobile_contact);
		mTvWeiboFriendCount = (TextView)mTabBar.findViewById(R.id.tv_weibo_friend);
		mTvTips = (TextView) findViewById(R.id.tv_tips);
		mListView = (ListView) findViewById(R.id.lv_list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
	}
	
	private void init(){
		setPageTitle(R.string.new_friends);
		mTabFriendRequest.setChecked(true);
		mTabBar.setOnCheckedChangeListener(this);
		mOperations = getResources().getStringArray(R.array.list_op);
		// Seeds the badges of the two tabs that are not checked at start; the request tab, checked
		// just above, keeps its badge state from the layout.
		int count = SyncThread.getMobileContactCount();
		if (count > 0){
			mTvMobileContactCount.setVisibility(View.VISIBLE);
			mTvMobileContactCount.setText(count + "");
		}
		count = SyncThread.getWeiboFriendCount();
		if (count > 0){
			mTvWeiboFriendCount.setVisibility(View.VISIBLE);
			mTvWeiboFriendCount.setText(count + "");
		}
	}

	@Override
	public void onCheckedChanged(CustomRadioGroup group, int checkedId) {
		// If a tab has pending sync items, the lists are refetched; the fetch ends in update(),
		// which calls switchTab for the checked tab. Otherwise the tab switches straight to the
		// cached list. The request tab also refetches when all three lists are empty.
		switch (checkedId) {
		case R.id.rb_friend_request:
			if ((SyncThread.getFriendRequestCount() > 0) || (mFriendRequestList.size() < 1 && mMobileContactList.size() < 1 && mWeiBoFriendList.size() < 1)){
				sendRequestNewFriends();
			}else{
				switchTab(checkedId);
			}
			updateUserAction(getString(R.string.friend_request));
			break;
		case R.id.rb_mobile_contact:
			if (SyncThread.getMobileContactCount() > 0){
				sendRequestNewFriends();
			}else{
				switchTab(checkedId);
			}
			updateUserAction(getString(R.string.mobile_contact));
			break;
		case R.id.rb_weibo_friend:
			if (SyncThread.getWeiboFriendCount() > 0){
				sendRequestNewFriends();
			}else{
				switchTab(checkedId);
			}
			updateUserAction(getString(R.string.weibo_friend));
			break;

		default:
			break;
		}
	}
	
	private void clear(){
		// Maps the checked tab to its from tag. An unmatched id sends an empty tag.
		int checkedId = mTabBar.getCheckedRadioButtonId();
		String from = "";
		switch (checkedId) {
		case R.id.rb_friend_request:
			from = FROM_REQUEST;
			break;
		case R.id.rb_mobile_contact:
			from = FROM_MOBILE;
			break;
		case R.id.rb_weibo_friend:
			from = FROM_WEIBO;
			break;
		default:
			break;
		}
		new JsonUserRequestClear(from).sendRequest(new IMJsonHttpHandler(){
			@Override
			public void onSuccess(String json) {
				super.onSuccess(json);
				// On success, both the adapter and the backing list of the tab checked when the
				// response arrives are cleared, because the adapter holds its own copy.
				JsonResponse<Object> resp = JsonUtils.string2Obj(json, new TypeToken<JsonResponse<Object>>(){});
				if (resp != null){
					if (resp.isNeedLogin()) {
						showReLoginDialog();
					} else if (resp.isSuccessed()) {
						BaseFriendAdapter adapter = getCurrnetFriendAdapter();
						if (adapter != null) {
							adapter.clear();
						}
						List<User> list = getCurrnetList();
						if (list != null) {
							list.clear();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Both handlers feed the same JSON shape into update(); only the HTTP handler calls
	 * compareJson first.
	 */
	private void sendRequestNewFriends(){
		ILocalHandler localHandler = new ILocalHandler() {
			@Override
			public void onSuccessed(String json) {
				update(json);
			}
		};
		IMJsonHttpHandler httpHandler = new IMJsonHttpHandler(){
			@Override
			public void onSuccess(String json) {
				super.onSuccess(json);
				compareJson(json);
				update(json);
			}
		};
		new JsonNewFriendList().sendRequest(localHandler, httpHandler);
	}
	
	@SuppressWarnings("unchecked")
	private void update(String json){
		// An empty response is ignored, and the current lists and view stay as they were.
		if (TextUtils.isEmpty(json)){
			return;
		}
		// The tips are read from the top-level keys phone_tip and weibo_tip. If the JSON does not
		// parse to a map, the previous tips are kept.
		Map<String, Object> jsonMap = JsonUtils.string2Map(json);
		if (jsonMap != null){
			mPhoneTips = MapUtils.getStringValue(jsonMap, "phone_tip");
			mWeiboTips = MapUtils.getStringValue(jsonMap, "weibo_tip");
		}
		// The lists are replaced only when data is non-null, so a response without data leaves
		// them untouched. Null entries and entries whose from matches none of the three tags are
		// dropped. Example: entries tagged greeting, mobile, mobile and other give 1 request, 2
		// contacts and 0 weibo friends.
		JsonResponse<List<User>>  resp = JsonUtils.string2Obj(json, new TypeToken<JsonResponse<List<User>>>(){});
		if (resp != null){
			if (resp.data != null){
				mFriendRequestList.clear();
				mMobileContactList.clear();
				mWeiBoFriendList.clear();
				int size = resp.data.size();
				for (int i = 0; i < size; i ++){
					User user = resp.data.get(i);
					if (user != null){
						if (FROM_REQUEST.equals(user.from)){
							mFriendRequestList.add(user);
						}else if (FROM_MOBILE.equals(user.from)){
							mMobileContactList.add(user);
						}else if (FROM_WEIBO.equals(user.from)){
							mWeiBoFriendList.add(user);
						}
					}
				}
				// Redraws whichever tab is checked now, using the freshly sorted lists.
				int checkedId = mTabBar.getCheckedRadioButtonId();
				switchTab(checkedId);
			}
		}
	}
	
	/**
	 * Gives the adapter a new list holding the same User objects, so adapter removals leave the
	 * backing list intact while state changes on a User show in both. Showing a tab hides its
	 * badge and clears SyncThread's pending list for that source. Adapters are created once and
	 * then reused through setList.
	 */
	private void switchTab(int checkedId){
		List<User> list = new ArrayList<User>();
		switch (checkedId) {
		case R.id.rb_friend_request: 
			mTvFriendRequestCount.setVisibility(View.GONE);
			SyncThread.friendRequestList.clear();
			if (mFriendRequestList.size() > 0){
				list.addAll(mFriendRequestList);
			}
			if (mFriendRequestAdapter == null) {
				mFriendRequestAdapter = new FriendRequestAdapter(this, list);
			} else {
				mFriendRequestAdapter.setList(list);
			}
			mListView.setAdapter(mFriendRequestAdapter);
			break;
		case R.id.rb_mobile_contact:
			// Hides the tip first so that an empty tip does not leave the previous tab's text
			// visible. The request case never touches mTvTips.
			mTvTips.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(mPhoneTips)){
				mTvTips.setVisibility(View.VISIBLE);
				mTvTips.setText(mPhoneTips);
				mTvTips.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						enterMobileContactListActivity();
					}
				});
			}
			mTvMobileContactCount.setVisibility(View.GONE);
			SyncThread.mobileContactList.clear();
			if (mMobileContactList.size() > 0){
				list.addAll(mMobileContactList);
			}
			if (mMobileContactAdapter == null) {
				mMobileContactAdapter = new MobileContactAdapter(this, list);
			} else {
				mMobileContactAdapter.setList(list);
			}
			mListView.setAdapter(mMobileContactAdapter);
			break;
		case R.id.rb_weibo_friend:
			mTvTips.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(mWeiboTips)){
				mTvTips.setVisibility(View.VISIBLE);
				mTvTips.setText(mWeiboTips);
				mTvTips.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						enterSinaWeiBoFriendListActivity();
					}
				});
			}
			mTvWeiboFriendCount.setVisibility(View.GONE);
			SyncThread.weiboFriendList.clear();
			if (mWeiBoFriendList.size() > 0){
				list.addAll(mWeiBoFriendList);
			}
			if (mWeiBoFriendAdapter == null) {
				mWeiBoFriendAdapter = new WeiBoFriendAdapter(this, list);
			} else {
				mWeiBoFriendAdapter.setList(list);
			}
			mListView.setAdapter(mWeiBoFriendAdapter);
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The header row reports a negative id. Other ids are used as the index into the checked
		// tab's adapter.
		if (id >= 0){
			int index = (int) id;
			BaseFriendAdapter adapter = getCurrnetFriendAdapter();
			if (adapter != null){
				User user = adapter.getItem(index);
				if (user != null){
					boolean isWaitting = false;
					// Treated as waiting when the request is not yet accepted (state 0) and the
					// reply flag is 1.
					if (user.state == 0 && user.replyState == 1){
						isWaitting = true;
					}
					updateUserAction("个人资料");
					// The last flag is true only for request-tab entries, which makes
					// enterUserPageActivity add from=new_friends.
					enterUserPageActivity(user.userId, user.nickName, user.requestId, isWaitting, FROM_REQUEST.equals(user.from));
				}
			}
		}
	}
	
	/**
	 * On success, restyles the clicked button in place as passed. It also sets state 1 on every
	 * request with this requestId, so that later binds and copies render it as passed. The UI is
	 * skipped if the activity is finishing.
	 */
	private void sendRequestAddFriendDo(final long requestId, final TextView textView){
		new JsonUserRequestAllow(requestId).sendRequest(new IMJsonHttpHandler(){
			@Override
			public void onSuccess(String json) {
				super.onSuccess(json);
				if (!isFinishing()) {
					JsonResponse<Object> resp = JsonUtils.string2Obj(json, new TypeToken<JsonResponse<Object>>(){});
					if (resp != null){
						if (resp.isSuccessed()){
							textView.setBackgroundDrawable(null);
							textView.setText(R.string.passed);
							textView.setTextColor(Color.parseColor("#FF93979E"));
							if (mFriendRequestList != null){
								int size = mFriendRequestList.size();
								for (int i = 0; i < size; i ++){
									User user = mFriendRequestList.get(i);
									if (user != null && requestId == user.requestId){
										user.state = 1;
									}
								}
							}
						}
					}
				}
			}
		});
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// Returns true even for the header row, which consumes the long press so that onItemClick
		// does not also fire.
		if (id >= 0){
			final int index = (int) id;
			new AlertDialog.Builder(this).setItems(mOperations, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mOperations[which].equals(getString(R.string.delete))){
						BaseFriendAdapter adapter = getCurrnetFriendAdapter();
						if (adapter != null){
							User user = adapter.getItem(index);
							if (user != null){
								showDeleteConfirmDialog(user);
							}
						}
					}
				}
			}).show();
		}
		return true;
	}
	
	/**
	 * Returns null if the checked tab's adapter has not been created yet or the checked id is not
	 * one of the three tabs.
	 */
	private BaseFriendAdapter getCurrnetFriendAdapter(){
		BaseFriendAdapter adapter = null;
		int checkedId = mTabBar.getCheckedRadioButtonId();
		switch (checkedId) {
		case R.id.rb_friend_request: 
			adapter = mFriendRequestAdapter;
			break;
		case R.id.rb_mobile_contact: 
			adapter = mMobileContactAdapter;
			break;
		case R.id.rb_weibo_friend: 
			adapter = mWeiBoFriendAdapter;
			break;

		default:
			break;
		}
		return adapter;
	}
	
	/**
	 * Returns the backing list, not the adapter's copy. It is null only for an unknown checked id.
	 */
	private List<User> getCurrnetList(){
		List<User> list = null;
		int checkedId = mTabBar.getCheckedRadioButtonId();
		switch (checkedId) {
		case R.id.rb_friend_request: 
			list = mFriendRequestList;
			break;
		case R.id.rb_mobile_contact: 
			list = mMobileContactList;
			break;
		case R.id.rb_weibo_friend: 
			list = mWeiBoFriendList;
			break;
		default:
			break;
		}
		return list;
	}
	
	/**
	 * Builds a new dialog only when none exists or the last one is not visible, so repeated taps
	 * while it is open do not stack dialogs. Confirm checks the network before sending, and the
	 * shared mSayHiHttpHandler reports the result.
	 */
	private void showSayHiDialog(final long userId){
		if (mSayHiDialog == null || !mSayHiDialog.isVisible()){
			mSayHiDialog = new EditTextDialog(R.string.say_hello_max, R.string.say_hi_tips, R.string.cancel, R.string.confirm);
			mSayHiDialog.setIConfirmDialogCliclLisenter(new EditTextDialog.IConfirmDialogCliclLisenter(){
				@Override
				public void onConfirm(String text) {
					if (!NetUtils.isNetworkWell(NewFriendListActivity.this)) {
						ToastUtil.show(NewFriendListActivity.this, R.string.net_error);
						return;
					}
					updateUserAction(getString(R.string.say_hello));
					new JsonSayHi(userId, text, 0).sendRequest(mSayHiHttpHandler);
				}
				@Override
				public void onCancel(String text) {}
			});
			mSayHiDialog.show(getSupportFragmentManager(), "sayHiDialog");
		}
	}
	
	private void showDeleteConfirmDialog(final User user){
		// The listener is set right after show(). Confirm sends the remove request by requestId,
		// and on success the same User object is removed from the adapter copy and from the
		// backing list.
		AlertDialogFragment dialog = new AlertDialogFragment(R.string.alert_dialog_request_delete);
		dialog.show(getSupportFragmentManager(), "requestDelete");
		dialog.setOnDialogOperationLisenter(new AlertDialogFragment.IOnDialogOperationLisenter() {

			@Override
			public void confirm() {
				new JsonNewFriendRemove(user.requestId).sendRequest(new IMJsonHttpHandler() {
					@Override
					public void onSuccess(String json) {
						super.onSuccess(json);
						JsonResponse<Object> resp = JsonUtils.string2Obj(json, new TypeToken<JsonResponse<Object>>(){});
						if (resp != null){
							if (resp.isNeedLogin()) {
								showReLoginDialog();
							} else if (resp.isSuccessed()) {
								BaseFriendAdapter adapter = getCurrnetFriendAdapter();
								if (adapter != null) {
									adapter.remove(user);
								}
								List<User> list = getCurrnetList();
								if (list != null) {
									// User does not override equals, so List.remove matches by
									// object identity. This works because the adapter copy and the
									// backing list share the same User instances.
									list.remove(user);
								}
							}
						}
					}
				});
			}

			@Override
			public void cancel() {}
		});
	}
	
	/**
	 * Toasts the server's msg whenever it is non-empty, whether or not the request succeeded.
	 */
	private IMJsonHttpHandler mSayHiHttpHandler = new IMJsonHttpHandler(){
		@Override
		public void onSuccess(String json) {
			super.onSuccess(json);
			JsonResponse<Object> resp = JsonUtils.string2Obj(json, new TypeToken<JsonResponse<Object>>(){});
			if (resp != null && !TextUtils.isEmpty(resp.msg)){
				ToastUtil.show(NewFriendListActivity.this, resp.msg);
			}
		}
	};
	
	private void enterUserPageActivity(long userId, String name, long requestId, boolean isWaitting, boolean isfrom){
		Intent intent = new Intent();
		intent.putExtra("userId", userId);
		intent.putExtra("userName", name);
		if (isfrom){
			intent.putExtra("from", "new_friends");
		}
		intent.putExtra("requestId", requestId);
		intent.putExtra("isWaitting", isWaitting);
		intent.setClass(this, UserPageActivity.class);
		startActivity(intent);
	}
	
	private void enterMobileContactListActivity(){
		Intent intent = new Intent();
		intent.setClass(this, MobileContactListActivity.class);
		startActivity(intent);
	}
	
	private void enterSinaWeiBoFriendListActivity() {
		Intent intent = new Intent();
		intent.setClass(this, SinaWeiBoFriendListActivity.class);
		startActivity(intent);
	}
	
	private void startTask(){
		// schedule(task, 0, 5000) runs the first tick at once and then repeats with a fixed delay
		// of five seconds.
		mTimer = mTimer == null ? new Timer() : mTimer;
		mTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				// The TimerTask runs on the Timer's own thread, so the view work is handed to
				// mHandler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateCount();
					}
				});
			}
		}, 0, TASK_SYNC_PERIOD_TIMES);
	}
	
	private void stopTask(){
		if (mTimer != null) {
			// cancel stops future ticks, purge drops the cancelled task, and nulling the field
			// makes the next startTask build a new Timer.
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
	
	/**
	 * Updates only the badges of the two tabs that are not checked, and only shows them when their
	 * count is above zero. It never hides a badge; switchTab does that when a tab is opened.
	 */
	private void updateCount(){
		int checkedId = mTabBar.getCheckedRadioButtonId();
		switch (checkedId) {
		case R.id.rb_friend_request: 
			// count is declared in this case and reused by the later cases, since every case of a
			// switch shares one scope.
			int count = SyncThread.getMobileContactCount();
			if (count > 0){
				mTvMobileContactCount.setVisibility(View.VISIBLE);
				mTvMobileContactCount.setText(count + "");
			}
			count = SyncThread.getWeiboFriendCount();
			if (count > 0){
				mTvWeiboFriendCount.setVisibility(View.VISIBLE);
				mTvWeiboFriendCount.setText(count + "");
			}
			break;
		case R.id.rb_mobile_contact:
			count = SyncThread.getFriendRequestCount();
			if (count > 0){
				mTvFriendRequestCount.setVisibility(View.VISIBLE);
				mTvFriendRequestCount.setText(count + "");
			}
			count = SyncThread.getWeiboFriendCount();
			if (count > 0){
				mTvWeiboFriendCount.setVisibility(View.VISIBLE);
				mTvWeiboFriendCount.setText(count + "");
			}
			break;
		case R.id.rb_weibo_friend:
			count = SyncThread.getFriendRequestCount();
			if (count > 0){
				mTvFriendRequestCount.setVisibility(View.VISIBLE);
				mTvFriendRequestCount.setText(count + "");
			}
			count = SyncThread.getMobileContactCount();
			if (count > 0){
				mTvMobileContactCount.setVisibility(View.VISIBLE);
				mTvMobileContactCount.setText(count + "");
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Base for the three tab adapters. Row layout and binding are shared, and subclasses supply
	 * only the action button.
	 */
	private abstract class BaseFriendAdapter extends AbstractAdapter<User>{

		public BaseFriendAdapter(Context context, List<User> data) {
			super(context, data);
		}

		@Override
		public View createView(int position, View convertView, LayoutInflater inflater) {
			ViewHolder holder;
			// New rows are inflated and tagged with a holder, and recycled rows reuse theirs.
			// Binding must therefore reset everything a previous row may have changed.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_new_friend, null);
				holder.flImage = (FrameLayout) convertView.findViewById(R.id.fl_img);
				holder.imgHead = (ImageView) convertView.findViewById(R.id.img_head);
				holder.imgVerify = (ImageView) convertView.findViewById(R.id.img_verify);
				holder.llName = (LinearLayout) convertView.findViewById(R.id.ll_name);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvMsg = (TextView) convertView.findViewById(R.id.tv_msg);
				holder.tvMsgTip = (TextView) convertView.findViewById(R.id.tv_msg_tip);
				holder.tvBtn = (TextView) convertView.findViewById(R.id.tv_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			User user = getItem(position);
			bindItemViews(holder, user);
			return convertView;
		}
		
		protected void bindItemViews(ViewHolder holder, User user){
			if (holder != null && user != null){
				// The tip is hidden by default on every bind; FriendRequestAdapter shows it again.
				holder.tvMsgTip.setVisibility(View.GONE);
				IMApplication.loadImage(user.imgUrl, holder.imgHead);
				holder.tvName.setText(user.nickName);
				holder.tvMsg.setText(user.msg);
				bindItemButton(holder.tvBtn, user);
			}
		}
		
		protected abstract void bindItemButton(TextView textView, User user);
	}
	
	private class FriendRequestAdapter extends BaseFriendAdapter{

		public FriendRequestAdapter(Context context, List<User> data) {
			super(context, data);
		}
		
		@Override
		protected void bindItemViews(ViewHolder holder, User user) {
			super.bindItemViews(holder, user);
			if (holder != null && user != null){
				holder.tvMsgTip.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void bindItemButton(TextView textView, final User user) {
			if (textView != null && user != null){
				// Clears any click listener left by a recycled row before deciding whether this
				// row needs one.
				textView.setOnClickListener(null);
				// There are three states. Accepted (state 1) shows passed with no action. Not
				// accepted with replyState 0 shows a pass button. Anything else shows waiting for
				// verification.
				if (user.state == 1){
					textView.setBackgroundDrawable(null);
					textView.setText(R.string.passed);
					textView.setTextColor(getResources().getColor(R.color.text_grey3));
				}else{
					if (user.replyState == 0){
						textView.setBackgroundResource(R.drawable.round_rect_red);
						textView.setTextColor(getResources().getColor(R.color.bg_red));
						textView.setText(R.string.pass);
						final long requestId = user.requestId;
						textView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								updateUserAction("通过验证");
								// Passes the clicked view, so a successful accept restyles this
								// exact row.
								sendRequestAddFriendDo(requestId, (TextView)v);
							}
						});
					}else{
						textView.setBackgroundDrawable(null);
						textView.setText(R.string.watting_verify);
						textView.setTextColor(Color.parseColor("#FF93979E"));
					}
				}
			}
		}
	}
	
	private class MobileContactAdapter extends BaseFriendAdapter{

		public MobileContactAdapter(Context context, List<User> data) {
			super(context, data);
		}
		
		@Override
		protected void bindItemButton(TextView textView, final User user) {
			// Every mobile contact row gets the same add button, which opens the say-hi dialog for
			// that user.
			if (textView != null && user != null){
				textView.setBackgroundResource(R.drawable.round_rect_red);
				textView.setTextColor(getResources().getColor(R.color.bg_red));
				textView.setText("加好友");
				final long userId = user.userId;
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showSayHiDialog(userId);
					}
				});
			}
		}
	}
	
	private class WeiBoFriendAdapter extends BaseFriendAdapter{

		public WeiBoFriendAdapter(Context context, List<User> data) {
			super(context, data);
		}
		
		@Override
		protected void bindItemButton(TextView textView, final User user) {
			// Same add-button binding as MobileContactAdapter, applied to weibo entries.
			if (textView != null && user != null){
				textView.setBackgroundResource(R.drawable.round_rect_red);
				textView.setTextColor(getResources().getColor(R.color.bg_red));
				textView.setText("加好友");
				final long userId = user.userId;
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showSayHiDialog(userId);
					}
				});
			}
		}
	}
	
	/**
	 * Holds the row views looked up once per inflated row and reused when the row is recycled.
	 */
	static class ViewHolder{
		FrameLayout flImage;
		ImageView imgHead;
		ImageView imgVerify;
		LinearLayout llName;
		TextView tvName;
		TextView tvMsg;
		TextView tvMsgTip;
		TextView tvBtn;
	}
	
	/**
	 * Deserialized from each entry of the list response's data. msg, state, type and from take
	 * their JSON keys from the field names. There is no equals override, so list removal matches
	 * by instance.
	 */
	private class User {
		@SerializedName("friend_request_id")
		long requestId;
		@SerializedName("id")
		long userId;
		@SerializedName("nickname")
		String nickName;
		@SerializedName("img_url")
		String imgUrl;
		String msg;
		long state;//是否同意，1为已经同意好友请求
		@SerializedName("is_reply")
		int replyState;//是否回复
		@SerializedName("from_user_id")
		long fromUserId;
		@SerializedName("to_user_id")
		long toUserId;
		int type;
		String from;//来源

		@Override
		public String toString() {
			return "friend_request_id=" + requestId + ", id=" + userId + ", nickname=" + nickName + ", img_url=" + imgUrl + ", msg=" + msg + ", state=" + state + ", from=" + from;
		}
	}
	
}
