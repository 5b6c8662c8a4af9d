/*
 * Searches the signed-in user's locally stored friends by nickname as the keyword changes, and
 * lists the matches. The friend list is read from UserDao once in onCreate and reused by every
 * search. Each text change rebuilds a match list and shows it through a single ContactAdapter.
 * Tapping a row opens that user's page, or shows a notice instead when the user's type is above
 * 100.
 */
package com.calnotia.core.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.core.widget.NoticeDialogFragment;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchContactListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private ListView mListView;
	private ImageView mImgDelete;
	private TextView mTvSearch;
	private EditText mEtKeyWord;
	private UserDao mUserDao;
	private ContactAdapter mAdapter;
	private List<UserInfo> mContactList;
	private static final String TAG = SearchContactListActivity.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_search_list);
		findViews();
		// findViews() runs first; the friend list is then loaded once and reused by every search
		// instead of being queried per keystroke.
		mContactList = getUserDao().getFriendsDescByFirstChar();
	}

	private void findViews() {
		mEtKeyWord = (EditText) findViewById(R.id.edit_text);
		mImgDelete = (ImageView) findViewById(R.id.img_del);
		mListView = (ListView) findViewById(R.id.lv_list);
		mTvSearch = (TextView) findViewById(R.id.tv_search);
		mTvSearch.setVisibility(View.GONE);

		mListView.setOnItemClickListener(this);
		mEtKeyWord.addTextChangedListener(mTextWatcher);
		mImgDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the field triggers afterTextChanged, but search() returns early on an
				// empty key.
				mEtKeyWord.setText("");
			}
		});
		mEtKeyWord.setHint(R.string.contact_search_hit);
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			search();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		UserInfo userInfo = mAdapter.getItem(position);
		if (userInfo != null){
			// Users whose userType is above 100 get a notice dialog instead of a profile page.
			if(userInfo.userType > 100){
				showNoticeDialog();
			}else{
				updateUserAction("个人资料");
				enterUserPageActivity(userInfo.userId,userInfo.nickName);
			}
		}
	}

	private UserDao getUserDao() {
		// The DAO is created on first use and kept for the activity's lifetime.
		mUserDao = mUserDao == null ? new UserDao(this) : mUserDao;
		return mUserDao;
	}

	private void search() {
		String key = mEtKeyWord.getText().toString().trim();

		// An empty or blank key returns before touching the adapter, so the rows from the last
		// non-empty search stay as they are.
		if (TextUtils.isEmpty(key))
			return;
		// The list is re-read only if the load in onCreate produced null.
		mContactList = mContactList == null ? getUserDao()
				.getFriendsDescByFirstChar() : mContactList;
		if (mContactList == null) {
			Log.d(TAG, "search()--->通讯录列表为空!");
			return;
		}
		List<UserInfo> searchList = new ArrayList<UserInfo>();
		int count = mContactList.size();
		for (int i = 0; i < count; i++) {
			UserInfo userInfo = mContactList.get(i);
			if (userInfo != null) {
				String name = userInfo.nickName;
				// The match is a case-sensitive substring test. For example, the key "an" does not
				// match "Anna", because that name contains "An" but not "an".
				if (!TextUtils.isEmpty(name) && name.contains(key))
					searchList.add(userInfo);
			}
		}

		if (searchList == null) {
			if (mAdapter != null)
				mAdapter.clear();
			return;
		}

		// The first search creates and attaches the adapter, and later searches swap its contents.
		if (mAdapter == null) {
			mAdapter = new ContactAdapter(this, searchList);
			mListView.setAdapter(mAdapter);
		} else
			mAdapter.setList(searchList);

	}
	
	private class ContactAdapter extends AbstractAdapter<UserInfo> {

		public ContactAdapter(Context context, List<UserInfo> list) {
			super(context, list);
		}

		@Override
		public View createView(int position, View convertView,
				LayoutInflater inflater) {
			final UserInfo userInfo = getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_contact, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.textName);
				holder.descView = (TextView) convertView
						.findViewById(R.id.textDesc);
				holder.tvLetter = (TextView) convertView
						.findViewById(R.id.tv_letter);
				holder.imgHead = (ImageView) convertView
						.findViewById(R.id.imgHead);
				holder.imgVerify = (ImageView) convertView
						.findViewById(R.id.img_verify);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The letter section header is hidden because search results are not grouped by first
			// letter.
			holder.tvLetter.setVisibility(View.GONE);
			IMApplication.loadImage(userInfo.imgUrl, holder.imgHead);
			holder.nameView.setText(userInfo.nickName);
			// The description is the city, followed by " | " and the orientation only when the
			// orientation is non-empty; for example "Paris" and "x" give "Paris | x".
			holder.descView.setText(userInfo.city
					+ (TextUtils.isEmpty(userInfo.orient) ? "" : " | "
							+ userInfo.orient));
			// The verify badge appears only when nameVerify is exactly 1.
			holder.imgVerify.setVisibility(userInfo.nameVerify == 1 ? View.VISIBLE
					: View.GONE);
			return convertView;
		}

		private class ViewHolder {
			TextView nameView;
			TextView descView;
			TextView tvLetter;
			ImageView imgHead;
			ImageView imgVerify;
		}
	}
	
	private void enterUserPageActivity(long uid,String nickName) {
		Intent intent = new Intent();
		intent.putExtra("userId", uid);
		intent.putExtra("userName", nickName);
		intent.setClass(this, UserPageActivity.class);
		startActivity(intent);
	}
	
	private void showNoticeDialog() {
		NoticeDialogFragment noticeDialog = new NoticeDialogFragment(R.string.not_allow_user_notice);
		noticeDialog.show(getSupportFragmentManager(),"noticeDialog");		
	}

}
