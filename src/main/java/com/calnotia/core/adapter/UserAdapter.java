/*
 * Shows users grouped by section key as a flat list of rows with a selection box, for picking
 * friends. Sections and positions are resolved as in ContactAdapter, with the map's values laid
 * end to end in its iteration order. Selection lives in checkedStatesMap, keyed by flat position
 * and rebuilt whenever data changes, and each toggle notifies the optional ICheckedLisenter. When
 * a group member id list is set, users already in it are shown selected and locked.
 */
package com.calnotia.core.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.db.dao.UserActionLineDao;
import com.calnotia.core.db.model.UserInfo;
import com.evvilio.common.widget.SosUniversalAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserAdapter extends SosUniversalAdapter {
	private Context mCtx;
	private Map<String, List<UserInfo>> mMap;
	/**
	 * Keyed by flat position, not by user. It is filled with false for every position here and
	 * again by changeData.
	 */
	private final Map<Integer, Boolean> checkedStatesMap;
	private ICheckedLisenter mCheckedLisenter;

	/**
	 * 群成员userId集合，为null时表示普通选好友界面；
	 * 不为null时，已在群中的成员选择框禁用
	 */
	private List<Long> mGroupUserIdList; // 群userId集合

	@SuppressLint("UseSparseArrays")
	public UserAdapter(Context ctx, Map<String, List<UserInfo>> map) {
		this.mCtx = ctx;
		this.mMap = map;
		checkedStatesMap = new HashMap<>();
		int count = 0;
		// Every section list must be non-null; the count sizes the all-false selection map.
		for (String key : mMap.keySet()) {
			count += mMap.get(key).size();
		}
		for (int i = 0; i < count; i++) {
			checkedStatesMap.put(i, false);
		}
	}

	@Override
	public int getCount() {
		int count = 0;
		for (String key : mMap.keySet()) {
			count += mMap.get(key).size();
		}
		return count;
	}

	@Override
	public UserInfo getItem(int position) {
		UserInfo userInfo = null;
		int section = getSectionForPosition(position);
		if (section == -1) {
			return null;
		}
		List<UserInfo> userList = (List<UserInfo>) getSections()[getSectionForPosition(position)];
		userInfo = userList.get(position - getPositionForSection(getSectionForPosition(position)));
		return userInfo;
	}

	public void changcheck(int position) {
		// The position must have an entry in checkedStatesMap, since a missing one unboxes null
		// and throws; unlike the row's click handler, this path redraws the list before calling
		// the listener.
		boolean checked = checkedStatesMap.get(position);
		checkedStatesMap.put(position, !checked);
		this.notifyDataSetChanged();
		if (null != mCheckedLisenter) {
			mCheckedLisenter.onChecked();
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected void onNextPageRequested(int page) {
	};

	@Override
	protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {

	}

	@Override
	public View getAmazingView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		UserInfo item = getItem(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(mCtx).inflate(R.layout.item_user_checkbox, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.textName);
			holder.descView = (TextView) convertView.findViewById(R.id.textDesc);
			holder.checkBox = convertView.findViewById(R.id.checkBox);
			holder.imgHead = (ImageView) convertView.findViewById(R.id.imgHead);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		IMApplication.loadImage(item.imgUrl, holder.imgHead);

		if (!TextUtils.isEmpty(item.backName)) {
			// Example: nickName "Ann" and backName "Bo" give "Ann  (Bo)", and the grey span runs
			// from 3 to 9, covering the spaces and the bracketed note.
			String name = item.nickName + "  (" + item.backName + ")";
			SpannableString msp = new SpannableString(name);
			msp.setSpan(new ForegroundColorSpan(mCtx.getResources().getColor(R.color.text_grey3)),
					item.nickName.length(), name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.nameView.setText(msp);
		} else {
			holder.nameView.setText(item.nickName);
		}

		StringBuffer buffer = new StringBuffer();

		if (!TextUtils.isEmpty(item.city)) {
			buffer.append(item.city);
		}
		// The bar follows the city only when a city was added, so city "X" and orient "Y" give "X
		// | Y", and an empty city gives just "Y".
		if (buffer.length() > 0) {
			buffer.append(" | ");
		}
		if (!TextUtils.isEmpty(item.orient)) {
			buffer.append(item.orient);
		}

		holder.descView.setText(buffer.toString());

		// A new listener is set on each bind because the final position it captures must match the
		// row's current data, not the data the view was first made for.
		if (null == mGroupUserIdList) {
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The box's own selected state drives the toggle; the action text is recorded
					// first, then the map is updated from that state.
					v.setSelected(!v.isSelected());
					updateUserAction(v.isSelected() ? "选择好友" : "取消好友选择");
					checkedStatesMap.put(position, v.isSelected());
					if (null != mCheckedLisenter) {
						mCheckedLisenter.onChecked();
					}
				}
			});
			holder.checkBox.setSelected(checkedStatesMap.get(position));
		} else { // 群好友
			// contains compares item.userId with the Long entries; members are shown selected and
			// unclickable without any change to checkedStatesMap.
			if (mGroupUserIdList.contains(item.userId)) {
				holder.checkBox.setSelected(true);
				holder.checkBox.setClickable(false);
			} else {
				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.setSelected(!v.isSelected());
						updateUserAction(v.isSelected() ? "选择好友" : "取消好友选择");
						checkedStatesMap.put(position, v.isSelected());
						if (null != mCheckedLisenter) {
							mCheckedLisenter.onChecked();
						}
					}
				});
				holder.checkBox.setSelected(checkedStatesMap.get(position));
			}
		}

		return convertView;
	}

	@Override
	public void configurePinnedHeader(View v, int position, int alpha) {
		if (v == null) {
			return;
		}

		TextView sectionHeaderView = (TextView) v;

		String[] keys = new String[mMap.size()];
		keys = mMap.keySet().toArray(keys);

		String section = keys[getSectionForPosition(position)];

		sectionHeaderView.setText(section);
		sectionHeaderView.invalidate();
	}

	@Override
	public int getPositionForSection(int section) {
		Object[] objs = getSections();
		List<UserInfo>[] arrays = (List[]) objs;
		// Section 0 and negative sections start at 0; larger ones are clamped to the last section
		// and then summed as in ContactAdapter.
		if (section > 0) {
			if (section >= mMap.size()) {
				section = mMap.size() - 1;
			}
			int c = 0;
			for (int i = 0; i < arrays.length; i++) {
				if (section == i) {
					return c;
				}
				c += arrays[i].size();
			}
			return 0;
		} else {
			return 0;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		Object[] objs = getSections();
		List<UserInfo>[] arrays = (List[]) objs;
		int c = 0;
		// Only the upper bound is checked, so a negative position falls into the first non-empty
		// section, and positions at or past the total give -1.
		for (int i = 0; i < arrays.length; i++) {
			c += arrays[i].size();
			if (position < c) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		List<UserInfo>[] arrays = new List[mMap.size()];
		int i = 0;
		for (List<UserInfo> obj : mMap.values()) {
			arrays[i++] = obj;
		}
		return arrays;
	}

	/**
	 * Returns the live map, so changes a caller makes alter what rows show and what
	 * getCheckedUserList returns.
	 */
	public Map<Integer, Boolean> getCheckedStatesMap() {
		return checkedStatesMap;
	}

	public List<UserInfo> getCheckedUserList() {
		List<UserInfo> list = new ArrayList<>();
		// Iteration follows the HashMap, which need not match position order; positions past the
		// current data give null from getItem and are skipped.
		Iterator<Map.Entry<Integer, Boolean>> iterator = checkedStatesMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, Boolean> entry = iterator.next();
			if (entry != null) {
				if (entry.getValue()) {
					UserInfo userInfo = getItem(entry.getKey());
					if (userInfo != null) {
						list.add(userInfo);
					}
				}
			}
		}
		return list;
	}

	public void changeData(Map<String, List<UserInfo>> map) {
		this.notifyDataSetChanged();
		this.mMap = map;
		// Old selections are dropped because their position keys would point at different users in
		// the new map.
		checkedStatesMap.clear();
		for (int i = 0, count = getCount(); i < count; i++) {
			checkedStatesMap.put(i, false);
		}
		this.notifyDataSetChanged();
	}

	private class ViewHolder {
		TextView nameView, descView;
		View checkBox;
		ImageView imgHead;
	}

	public interface ICheckedLisenter {
		/**
		 * Carries no data; the current selection is read through getCheckedUserList or
		 * getCheckedStatesMap.
		 */
		void onChecked();
	}

	/**
	 * 设置回调接口
	 */
	public void setCheckedLisenter(ICheckedLisenter checkedLisenter) {
		this.mCheckedLisenter = checkedLisenter;
	}

	/**
	 * 设置群成员userId集合，用于群成员更新加好友界面
	 */
	public void setGroupUserIdList(List<Long> groupUserIdList) {
		this.mGroupUserIdList = groupUserIdList;
	}

	private UserActionLineDao mUserActionLineDao;
	private void updateUserAction(String action) {
		// The DAO is created on first use from the adapter's context and reused afterwards.
		mUserActionLineDao = (mUserActionLineDao == null ? new UserActionLineDao(
				mCtx) : mUserActionLineDao);
		mUserActionLineDao.update(action);
	}
}
