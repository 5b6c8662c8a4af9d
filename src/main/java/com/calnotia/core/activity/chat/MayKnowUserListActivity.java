/*
 * Shows a list of recommended users that can be narrowed with a filter popup, and lets the viewer
 * open a user's page or send them a greeting. Each onResume sends a JsonUserRecommend request with
 * the first filter type, and choosing a menu entry sends it again with that entry's type. Both the
 * local handler and the HTTP handler pass their JSON to update(). update() fills a tips header and
 * either asks for a new login or hands the user list to a single reused UserAdapter. A button on
 * each row opens an EditTextDialog whose text goes out as a JsonSayHi request, and the reply's
 * message is toasted.
 */
package com.calnotia.core.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.HomeActivity;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonSayHi;
import com.calnotia.core.http.json.JsonUserRecommend;
import com.calnotia.core.model.JsonResponse;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;
import com.evvilio.common.widget.EditTextDialog;

import java.util.Arrays;
import java.util.List;

public class MayKnowUserListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener,View.OnClickListener {
	private ListView mListView;
	
	private EditTextDialog mSayHiDialog;
	
	private int mPopMenuWidth;
	private PopupWindow mPopMenu;
	private String[] mFilterTypes;
	private List<String> mFilterList;
	private FilterAdapter mFilterAdapter;
	private UserAdapter mUserAdapter;
	private TextView mTvTips;
	
	private JsonUserRecommend mJsonRecommended;
	
	long startTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_may_know_user_list);
		// init() runs before findViews(); findViews() then builds the header, which is what
		// creates mTvTips.
		init();
		findViews();
	}
	
	private void findViews() {
		mListView = (ListView) findViewById(R.id.lv_list);
		mListView.addHeaderView(getHeader(), null, false);
		mListView.setOnItemClickListener(this);
		mListView.setHeaderDividersEnabled(false);
		// This must come after addHeaderView(getHeader()), because getHeader() is where mTvTips is
		// created; called earlier, it would dereference null.
		mTvTips.setOnClickListener(this);
	}

	View getHeader(){
		// Converts 10dp to pixels for the tips padding; for example, at a density of 2.0 this
		// gives 20 px.
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
						.getDisplayMetrics());
		
		LinearLayout lLayout = new LinearLayout(this);
		lLayout.setOrientation(LinearLayout.VERTICAL);
		
		View title = getLayoutInflater().inflate(R.layout.title_bar, null);
		// INVISIBLE, unlike GONE, keeps the title bar's height, so the header reserves that space
		// at the top of the list without drawing anything.
		title.setVisibility(View.INVISIBLE);
		lLayout.addView(title);
		
		mTvTips = new TextView(this);
		mTvTips.setId(R.id.tv_tips);
		mTvTips.setPadding(padding, padding, padding, padding);
		mTvTips.setBackgroundColor(getResources().getColor(R.color.tip_bg));
		mTvTips.setTextColor(getResources().getColor(R.color.text_grey));
		mTvTips.setTextSize(14);
		lLayout.addView(mTvTips);
		// The tips row stays hidden until update() receives a non-empty tips string.
		mTvTips.setVisibility(View.GONE);
		return lLayout;
	}

	private void init() {
		setPageTitle(R.string.maybe_know_users);
		setRightImage(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateUserAction(getString(R.string.filter));
				// The filter button toggles the menu: a second tap while it is showing closes it.
				if (mPopMenu != null && mPopMenu.isShowing())
					dismissPopMenu();
				else
					showPopMenu();
			}
		} , R.drawable.ic_filter);
		// The popup is half the screen wide; on a 1080 px screen that is 540 px. FilterAdapter
		// also uses this as each row's minimum width.
		mPopMenuWidth = (int) (getScreenWidth() * 0.5);

		String[] ops = getResources().getStringArray(R.array.filter_may_know);
		// The types array is read in parallel with the labels in ops: menu row i sends
		// mFilterTypes[i]. Both arrays therefore need the same length and order.
		mFilterTypes = getResources().getStringArray(R.array.filter_may_know_types);
		mFilterList = Arrays.asList(ops);
		mFilterAdapter = new FilterAdapter(this, mFilterList);
		
		mJsonRecommended = new JsonUserRecommend();
		// startTime is set once here, so the later log lines measure from activity creation, not
		// from each request.
		startTime = System.currentTimeMillis();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The request is sent on every resume and always uses the first filter type. Any filter
		// chosen earlier is not reapplied when the screen returns.
		mJsonRecommended.sendRequest(mFilterTypes[0], mLocalHandler, mHttpHandler);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// ListView's header wrapper reports the header row with id -1, so this skips it. The id is
		// used as the index rather than position because position also counts the header row.
		if (id >= 0) {
			UserInfo userInfo = mUserAdapter.getItem((int) id);
			if (userInfo != null){
				updateUserAction("个人资料");
				enterUserPageActivity(userInfo.userId,userInfo.nickName);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_tips:
			enterMyPageActivity();
			break;

		default:
			break;
		}
		
	}

	@Override
	public void onBackPressed() {
		if (mPopMenu != null && mPopMenu.isShowing())
			dismissPopMenu();
		else
			super.onBackPressed();
	}

	/**
	 * The position picks both the label, which is logged as the user action, and the matching type
	 * that is sent with the request.
	 */
	private AdapterView.OnItemClickListener mOnMenuClickLisenter = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (mFilterTypes != null) {
				updateUserAction(mFilterList.get(position));
				mJsonRecommended.sendRequest(mFilterTypes[position], mLocalHandler, mHttpHandler);
				dismissPopMenu();
			}
		}
	};

	private void showPopMenu() {
		// The popup is built only once and then reused. Every call re-reads the filter button's
		// screen position, so the popup is placed correctly even if the button has moved.
		final View filterView = getTitleView().getRightImg();
		if (mPopMenu == null) {
			View contentView = View.inflate(this, R.layout.menu_pop, null);
			ListView listView = (ListView) contentView
					.findViewById(R.id.lv_list);
			listView.setBackgroundResource(R.drawable.ic_pop_menu_bg);
			listView.setAdapter(mFilterAdapter);
			listView.setOnItemClickListener(mOnMenuClickLisenter);
			final ImageView imgArrow = (ImageView) contentView.findViewById(R.id.img_arrow);
			// Align the arrow under the centre of the filter button
			imgArrow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				public void onGlobalLayout() {
					// The listener removes itself on the first layout pass, so the arrow margin is
					// computed only once, after the arrow has a real width.
					imgArrow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgArrow.getLayoutParams();
					int[] location = new int[2];
					filterView.getLocationOnScreen(location);
					// The right margin places the arrow's centre under the button's centre. For
					// example, on a 1080 px screen with the button at x=980 and 80 px wide (centre
					// 1020), and a 20 px arrow, the margin is 1080 − (1020 + 10) = 50.
					int right = getScreenWidth() - (location[0] + filterView.getWidth() / 2 + imgArrow.getWidth() / 2);
					params.setMargins(0, 0, right, 0);
					imgArrow.setLayoutParams(params);
				}
			});
			mPopMenu = new PopupWindow(contentView, mPopMenuWidth,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopMenu.setFocusable(true);
			mPopMenu.setOutsideTouchable(true);
			// A non-null background together with outside-touchable and focusable lets a tap
			// outside the popup, or the back key, dismiss it.
			mPopMenu.setBackgroundDrawable(new BitmapDrawable());
			mPopMenu.update();
			contentView.measure(View.MeasureSpec.UNSPECIFIED,
					View.MeasureSpec.UNSPECIFIED);
		}
		int[] location = new int[2];
		filterView.getLocationOnScreen(location);
		// The popup opens with its left edge at the button's left edge, just below the button's
		// bottom.
		mPopMenu.showAtLocation(filterView, Gravity.NO_GRAVITY, location[0], location[1] + filterView.getHeight());
	}

	private void dismissPopMenu() {
		if (mPopMenu != null)
			mPopMenu.dismiss();
	}

	/**
	 * This holder belongs to UserAdapter's rows; FilterAdapter declares its own ViewHolder, which
	 * hides this one inside that class.
	 */
	static class ViewHolder {
		ImageView imgHead;
		ImageView imgVerify;
		TextView tvName;
		TextView tvDesc;
		TextView tvBtn;
	}

	private class UserInfo {
		/**
		 * The Gson names map the server keys id, nickname, desc and img_url onto these fields.
		 */
		@SerializedName("id")
		long userId;
		@SerializedName("nickname")
		String nickName;
		@SerializedName("desc")
		String desc;
		@SerializedName("img_url")
		String imgUrl;
	}
	
	/**
	 * code, tested in update(), comes from BaseJsonMode; tips fills the header row and data holds
	 * the users.
	 */
	class Data extends BaseJsonMode {
		String tips;
		List<UserInfo> data;
	}

	private void update(String json) {
		if (!TextUtils.isEmpty(json)) {
			Data data = JsonUtils.string2Obj(json, Data.class);
			// Tips are only ever shown and set here; no branch hides them again once a response
			// has carried a non-empty value.
			if (data != null && !TextUtils.isEmpty(data.tips)) {
				mTvTips.setVisibility(View.VISIBLE);
				mTvTips.setText(data.tips);
			}
			// 102 asks for a new login and only 200 updates the list.
			if (data != null) {
				if(data.code == 102) {
					showReLoginDialog();
				}else if (data.code == 200) {
					updateListView(data.data);
				}
			}
			
		}
	}

	private void updateListView(List<UserInfo> list) {
		// A null list leaves the current rows as they are. The first non-null list creates and
		// attaches the adapter, and later lists replace its contents.
		if (list != null) {
			if (mUserAdapter == null) {
				mUserAdapter = new UserAdapter(this, list);
				mListView.setAdapter(mUserAdapter);
			} else
				mUserAdapter.setList(list);
		}
	}

	private class FilterAdapter extends AbstractAdapter<String> {
		public FilterAdapter(Context context, List<String> data) {
			super(context, data);
		}

		@Override
		public View createView(int position, View convertView,
				LayoutInflater inflater) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_may_know_filter,
						null);
				// Gives each menu row at least the popup's width, so rows fill the popup.
				convertView.setMinimumWidth(mPopMenuWidth);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.tv_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.textView.setText(getItem(position));
			return convertView;
		}

		private class ViewHolder {
			TextView textView;
		}
	}

	private class UserAdapter extends AbstractAdapter<UserInfo> {

		public UserAdapter(Context context, List<UserInfo> data) {
			super(context, data);
		}

		@Override
		public View createView(int position, View convertView,
				LayoutInflater inflater) {
			UserInfo userInfo = getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_may_know_user, null);
				holder.imgVerify = (ImageView) convertView.findViewById(R.id.img_verify);
				holder.imgHead = (ImageView) convertView.findViewById(R.id.img_head);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_desc);
				holder.tvBtn = (TextView) convertView.findViewById(R.id.tv_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A new listener is attached on every bind because recycled rows are reused for
			// different users, and the button must greet the user now shown in the row.
			holder.tvBtn.setOnClickListener(new ButtonClickLisenter(userInfo));
			initItemView(userInfo,holder);
			return convertView;
		}
		
		private void initItemView(UserInfo userInfo,ViewHolder holder){
			if(userInfo != null && holder != null){
				holder.tvName.setText(userInfo.nickName);
				holder.tvDesc.setText(userInfo.desc);
				IMApplication.loadImage(userInfo.imgUrl, holder.imgHead);
			}
		}
	}
	
	private class ButtonClickLisenter implements View.OnClickListener{
		
		private UserInfo info = null;
		
		public ButtonClickLisenter(UserInfo info){
			this.info = info;
		}

		@Override
		public void onClick(View v) {
			if(info != null){
				showSayHiDialog(info.userId);
			}
	
		}
	}
	
	private ILocalHandler mLocalHandler = new ILocalHandler() {
		@Override
		public void onSuccessed(String json) {
			// The local and HTTP results both go through update(), so the list can be filled twice
			// for one request, once from each source.
			long endTime = System.currentTimeMillis();
			Log.d("MSG","mLocalHandler Time:" + endTime);
			Log.d("MSG", "TIME:" + (endTime - startTime));
			update(json);

		}
	};

	private IMJsonHttpHandler mHttpHandler = new IMJsonHttpHandler() {
		public void onSuccess(String response) {
			super.onSuccess(response);
			// The response goes to compareJson() before update() applies it to the screen.
			compareJson(response);
			update(response);
			long endTime = System.currentTimeMillis();
			Log.d("MSG","mHttpHandler Time:" + endTime);
			Log.d("MSG", "TIME:" + (endTime - startTime));
		}
	};
	
	private void enterUserPageActivity(long uid,String nickName) {
		Intent intent = new Intent();
		intent.putExtra("userId", uid);
		intent.putExtra("userName", nickName);
		intent.setClass(this, UserPageActivity.class);
		startActivity(intent);
	}
	
	private void enterMyPageActivity() {
		Intent intent = new Intent();
		intent.putExtra("tabIndex", 4);
		intent.setClass(this, HomeActivity.class);
		startActivity(intent);
	}
	
	private void showSayHiDialog(final long uid) {
		// A new dialog is created only when none exists or the previous one is no longer visible,
		// so repeated taps do not stack dialogs.
		if (mSayHiDialog == null || !mSayHiDialog.isVisible()) {
			mSayHiDialog = new EditTextDialog(R.string.say_hello_max,
					R.string.say_hi_tips, R.string.cancel, R.string.confirm);
			mSayHiDialog
					.setIConfirmDialogCliclLisenter(new EditTextDialog.IConfirmDialogCliclLisenter() {
						@Override
						public void onConfirm(String text) {
							// Without a usable network, only a toast is shown and nothing is sent.
							if (!NetUtils.isNetworkWell(MayKnowUserListActivity.this))
								ToastUtil.show(MayKnowUserListActivity.this, R.string.net_error);
							else {
								updateUserAction(getString(R.string.say_hello));
								JsonSayHi jsonSayHi = new JsonSayHi(uid,text,0);
								jsonSayHi.sendRequest(mSayHiHttpHandler);
							}
						}

						@Override
						public void onCancel(String text) {
						}
					});
			mSayHiDialog.show(getSupportFragmentManager(), "friendDialog");
		}
	}
	
	private IMJsonHttpHandler mSayHiHttpHandler = new IMJsonHttpHandler() {
		public void onSuccess(String response) {
			super.onSuccess(response);
			// The TypeToken keeps the generic type JsonResponse<Object> so Gson can parse into it;
			// only the msg field is used.
			JsonResponse<Object> responseMode = JsonUtils.string2Obj(
					response, new TypeToken<JsonResponse<Object>>() {
					});
			
			if (responseMode != null && !TextUtils.isEmpty(responseMode.msg)) {
				ToastUtil.show(MayKnowUserListActivity.this, responseMode.msg);
			}
		};
	};
	
}
