/*
 * Shows the user's notifications as a paged list fetched through JsonBlogNotice with the
 * "user.notice" method. Each load of the first page resets the paging cursor mCurrentEndId to 0,
 * and every parsed response replaces it with its end_id, which the next "load more" request sends.
 * Swipe-to-refresh and onResume reload the first page and replace the adapter's data. Reaching the
 * bottom while scrolling is idle appends the next page. onResume also clears the static
 * SyncThread.noticeSystem counter. Tapping a tag notice or a followed-project notice opens the
 * matching screen.
 */
package com.calnotia.core.activity.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.SyncThread;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.activity.trends.TrendsItem;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonBlogNotice;
import com.calnotia.core.model.BaseResponse;
import com.calnotia.core.model.BehaveSimpleInfo;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.List;

public class MineNotificationsActivity extends BaseActivity implements OnRefreshListener, OnScrollListener, OnItemClickListener {

	/**
	 * Number of notices asked for in each request.
	 */
	private final static int PAGE_SIZE_DEFAULT = 10;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListView mListView;
	private NotificationAdapter mAdapter;
	
	/**
	 * Paging cursor; 0 means no further page is known, so isEndPage reports the end.
	 */
	private long mCurrentEndId;
	/**
	 * Index just past the last visible row, updated by onScroll.
	 */
	private int mLastItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_microblog_list);
		
		setPageTitle(R.string.notification);
		
		SyncThread.noticeSystem = 0;
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, 
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);
		
		mListView = (ListView) findViewById(R.id.list_view);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
	}

	@Override
	protected void onResume() {
		// The spinner is shown before loading; both handlers in loadFirstPage hide it again.
		mSwipeRefreshLayout.setRefreshing(true);
		loadFirstPage();
		SyncThread.noticeSystem = 0;
		super.onResume();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Guards against positions outside the adapter's range before the cast.
		if (position < 0 || position > parent.getAdapter().getCount() - 1)
			return;
		NotificationInfo info = (NotificationInfo) parent.getAdapter().getItem(position);
		if (info == null)
			return;
		Intent intent = new Intent();
		// Any type starting with "tag" opens the current user's skill-tag screen; "project_follow"
		// opens the project named by mix_id; every other type does nothing.
		if (info.type.startsWith("tag")) {
			intent.setClass(this, UserSkillTAGActivity.class);
			intent.putExtra("user_id", IMApplication.getUserId_2());
			intent.putExtra("user_name", IMApplication.getUserNickName());
			startActivity(intent);
		} else if ("project_follow".equals(info.type)) {// 关注了项目
			intent.setClass(this, ProjectPageActivity.class);
			intent.putExtra("projectId", info.mix_id);
			startActivity(intent);
		}
	}
	
	@Override
	public void onRefresh() {
		loadFirstPage();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// Example: 10 items loaded, first visible 4, 6 visible gives mLastItem 10, so once
		// scrolling stops the next page is requested.
		if (mLastItem == count && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			loadMoreData();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mLastItem = firstVisibleItem + visibleItemCount;
	}
	
	private void loadFirstPage() {
		// Reset first so the request asks for the newest page rather than continuing from an older
		// cursor.
		mCurrentEndId = 0;
		ILocalHandler localHandler = new ILocalHandler() {
			
			// When the network is judged poor the spinner is stopped here; an empty result then
			// shows a network error, otherwise the given JSON is still rendered.
			@Override
			public void onSuccessed(final String json) {
				if (!NetUtils.isNetworkWell(MineNotificationsActivity.this)) {
					mSwipeRefreshLayout.setRefreshing(false);
					if (TextUtils.isEmpty(json)) {
						ToastUtil.show(MineNotificationsActivity.this, R.string.net_error);
						return;
					}
				}
				
				pullRefreshListView(json);
			}
		};
		IMJsonHttpHandler httpHandler = new IMJsonHttpHandler() {
			
			@Override
			public void onSuccess(String json) {
				// Stops the spinner and renders the response, replacing the current list.
				super.onSuccess(json);
				if (mSwipeRefreshLayout.isRefreshing())
					mSwipeRefreshLayout.setRefreshing(false);
				compareJson(json);
				pullRefreshListView(json);
			}

			@Override
			public void onFailure(int statusCode, String content) {
				super.onFailure(statusCode, content);
				if (mSwipeRefreshLayout.isRefreshing())
					mSwipeRefreshLayout.setRefreshing(false);
			}
			
		};
		sendRequestBlogNotice(localHandler, httpHandler);
	}

	private void loadMoreData() {
		// After a response whose end_id was 0 no request is made; a toast says the end was
		// reached.
		if (isEndPage()) {
			ToastUtil.show(this, R.string.is_end_page);
			return;
		}
		IMJsonHttpHandler httpHandler = new IMJsonHttpHandler() {
			
			@Override
			public void onSuccess(String json) {
				super.onSuccess(json);
				pushRefreshListView(json);
			}
			
		};
		// No local handler is passed, so this page is handled only by the HTTP callback.
		sendRequestBlogNotice(null,httpHandler);
	}
	
	private void sendRequestBlogNotice(ILocalHandler localHandler, IMJsonHttpHandler httpHandler) {
		// The current mCurrentEndId is sent as the cursor, so callers must set it before calling.
		new JsonBlogNotice(PAGE_SIZE_DEFAULT, mCurrentEndId).setMethod("user.notice").sendRequest(localHandler,httpHandler);
	}
	
	private boolean isEndPage() {
		return mCurrentEndId == 0;
	}
	
	/**
	 * Replaces the whole list, creating and attaching the adapter on the first successful load.
	 */
	private void pullRefreshListView(String json) {
		if (TextUtils.isEmpty(json))
			return;
		List<NotificationInfo> list = getNotificationList(json);
		if (mAdapter == null) {
			mAdapter = new NotificationAdapter(this, list);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.setList(list);
		}
	}
	
	/**
	 * Appends a page to the existing adapter.
	 */
	private void pushRefreshListView(String json) {
		if (TextUtils.isEmpty(json))
			return;
		List<NotificationInfo> list = getNotificationList(json);
		mAdapter.addMore(list);
	}
	
	/**
	 * The cursor changes only for a parsed response that does not need login; an unparseable
	 * response or a login prompt leaves it as it was and yields an empty list.
	 */
	private List<NotificationInfo> getNotificationList(String json) {
		List<NotificationInfo> list = null;
		Response response = JsonUtils.string2Obj(json, Response.class);
		if (response == null)
			list = new ArrayList<NotificationInfo>();
		else if (response.isNeedLogin()) {
			showReLoginDialog();
			list = new ArrayList<NotificationInfo>();
		} else {
			mCurrentEndId = response.endId;
			list = (response.list == null) ? new ArrayList<NotificationInfo>() : response.list;
		}
		return list;
	}
	
	private void setDrawableLeft(TextView view, int resId) {
		Drawable drawable = null;
		if (resId != 0)
			drawable = getResources().getDrawable(resId);
		view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		view.setCompoundDrawablePadding(10);
		view.setBackgroundDrawable(null);
	}
	
	/**
	 * Gson target for a notice page: the notices array and the end_id cursor.
	 */
	private class Response extends BaseResponse {
		
		@SerializedName("notices")
		public List<NotificationInfo> list;
		
		@SerializedName("end_id")
		public long endId;
		
	}
	
	/**
	 * Fields without an annotation are filled from JSON keys of the same name; user comes from the
	 * "user" key.
	 */
	private class NotificationInfo {
		
		public String type;
		
		public String is_readed;
		
		@SerializedName("user")
		public TrendsItem.TrendUserInfo user;
		
		public String content;
		
		public String detail;

		public String mix_id; 
		
		public Trend trend;
		
		public BehaveSimpleInfo event;

		public String trend_type;
	}
	
	private class Trend {
		
		@SerializedName("trend_id")
		public String trendId;
		
		public String type;
		
		public String id;
		
		public String content;
	}
	
	private class NotificationAdapter extends AbstractAdapter<NotificationInfo> {

		public NotificationAdapter(Context context, List<NotificationInfo> data) {
			super(context, data);
		}

		/**
		 * Reuses convertView with its holder tag, so findViewById runs only when a row is first
		 * inflated.
		 */
		@Override
		public View createView(int position, View convertView, LayoutInflater inflater) {
			ViewHoler holer;
			if (convertView == null) {
				holer = new ViewHoler();
				convertView = inflater.inflate(R.layout.item_notification, null);
				
				holer.imgHead = (ImageView) convertView.findViewById(R.id.imgHead);
				holer.textName = (TextView) convertView.findViewById(R.id.text_name);
				holer.textContent = (TextView) convertView.findViewById(R.id.text_content);
				holer.textDesc = (TextView) convertView.findViewById(R.id.text_desc);
				
				convertView.setTag(holer);
			} else {
				holer = (ViewHoler) convertView.getTag();
			}
			NotificationInfo info = (NotificationInfo) getItem(position);
			// Read notices ("1") get a white background; all others get a light tinted one.
			convertView.setBackgroundColor("1".equals(info.is_readed) ? Color.WHITE : Color.parseColor("#FFf9f8f3"));
			bindItemView(holer, info);
			return convertView;
		}
		
		private void bindItemView(ViewHoler holer, NotificationInfo info) {
			if (holer == null || info == null)
				return;
			// Event-apply notices that carry an event show the event logo; all others show the
			// sender's avatar.
			if("event_apply".equals(info.type) && info.event != null){
				IMApplication.loadImage(info.event.logo, holer.imgHead);
			} else {
				IMApplication.loadImage(info.user.imgUrl, holer.imgHead);
			}
			holer.textName.setText(info.user.nickName);
			Drawable drawable = getResources().getDrawable(R.drawable.ic_good_default);
			drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
			SpannableString spannableString = new SpannableString(info.content);
			// Types containing "good" get a placeholder prefix that an ImageSpan covers, so the
			// icon appears before the text.
			if (info.type.contains("good")) {
				// the "[smile]" prefix is drawn as the thumbs-up icon
				spannableString = new SpannableString("[smile]" + info.content);
				ImageSpan imageSpan = new ImageSpan(drawable,ImageSpan.ALIGN_BASELINE);
				spannableString.setSpan(imageSpan, 0,"[smile]".length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			holer.textContent.setText(spannableString);
			// These types replace the content text set above with fixed wording; event_apply also
			// shows detail as the name.
			if("event_append".equals(info.type)){
				holer.textContent.setText("报名了你发起的活动: " + info.detail);
			} else if("event_apply".equals(info.type)){
				holer.textName.setText(info.detail);
				holer.textContent.setText("您已报名参加活动，有什么相关问题或建议，可以进入活动群，跟大家聊聊哦");
			} else if("project_follow".equals(info.type)){
				holer.textContent.setText("关注了你的项目");
			}
			holer.textDesc.setText(info.detail);
		}
		
		private class ViewHoler {
			ImageView imgHead;
			TextView textName;
			TextView textContent;
			TextView textDesc;
		}
	}
}
