/*
 * Shows users grouped by section key as one flat list with a pinned section header. The map's
 * value lists, in its iteration order, are laid end to end as sections; getSections snapshots them
 * into an array, and the position methods walk their sizes to convert between flat positions and
 * sections. getItem uses both directions to reach a user, and getAmazingView binds that user into
 * a recycled row. The caller's map is held by reference, so remove edits the caller's lists in
 * place.
 */
package com.calnotia.core.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.db.model.UserInfo;
import com.evvilio.common.widget.SosUniversalAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactAdapter extends SosUniversalAdapter {
	private Context mCtx;
	private Map<String, List<UserInfo>> mMap;

	@SuppressLint("UseSparseArrays")
	public ContactAdapter(Context ctx, Map<String, List<UserInfo>> map) {
		this.mCtx = ctx;
		this.mMap = map;
	}

	@Override
	public int getCount() {
		// Sums every section's size, so an empty map gives 0; no section list may be null.
		int count = 0;
		for (String key : mMap.keySet()) {
			count += mMap.get(key).size();
		}
		return count;
	}

	@Override
	public UserInfo getItem(int position) {
		UserInfo userInfo = null;
		// Example with sections of sizes 2 and 3: position 3 falls in section 1, which starts at
		// flat position 2, so the result is index 1 of the second list. Positions outside the
		// total give section -1 and a null result.
		int section = getSectionForPosition(position);
		if (section == -1) {
			return null;
		}
		List<UserInfo> userList = (List<UserInfo>) getSections()[getSectionForPosition(position)];
		userInfo = userList.get(position - getPositionForSection(getSectionForPosition(position)));
		return userInfo;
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
			convertView = LayoutInflater.from(mCtx).inflate(R.layout.item_contact, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.textName);
			holder.descView = (TextView) convertView.findViewById(R.id.textDesc);
			holder.imgHead = (ImageView) convertView.findViewById(R.id.imgHead);
			holder.imgVerify = (ImageView) convertView.findViewById(R.id.img_verify);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		IMApplication.loadImage(item.imgUrl, holder.imgHead);
		holder.nameView.setText(item.nickName);

		// Gives the city alone when orient is empty, otherwise the city, a bar and the orient.
		holder.descView.setText(item.city
				+ (TextUtils.isEmpty(item.orient) ? "" : " | " + item.orient));

		// Visibility is set both ways on every bind because a recycled row may still show the
		// previous user's icon.
		holder.imgVerify.setVisibility(item.nameVerify == 1L ? View.VISIBLE : View.GONE);


		return convertView;
	}

	@Override
	public void configurePinnedHeader(View v, int position, int alpha) {
		if (v == null) {
			return;
		}

		TextView sectionHeaderView = (TextView) v;

		// Keys come from keySet while sections come from values, so the label matches the rows
		// only because both iterate the map in the same order.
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
		// Out-of-range sections are clamped to the first or last one; an empty map leaves the loop
		// unrun and returns 0.
		if (section < 0) {
			section = 0;
		}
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
	}

	@Override
	public int getSectionForPosition(int position) {
		Object[] objs = getSections();
		List<UserInfo>[] arrays = (List[]) objs;
		int c = 0;
		for (int i = 0; i < arrays.length; i++) {
			int s = c;
			c += arrays[i].size();
			if (position >= s && position < c) {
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

	public List<UserInfo> getUserList() {
		List<UserInfo> tempList = null;
		if (null == mMap) {
			return tempList;
		}
		// A new list holding every section's users in map order, skipping null lists; a null map
		// yields null instead.
		tempList = new ArrayList<UserInfo>();

		for (Map.Entry<String, List<UserInfo>> entry : mMap.entrySet()) {
			if (null != entry) {
				List<UserInfo> list = entry.getValue();
				if (null != list) {
					tempList.addAll(list);
				}
			}

		}

		return tempList;
	}

	/**
	 * 从mMap各分组中删除与userInfo的userId相同的数据
	 */
	public void remove(UserInfo userInfo) {
		this.notifyDataSetChanged();

		if (null == userInfo || null == mMap) {
			return;
		}

		Iterator<Map.Entry<String, List<UserInfo>>> iter = mMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, List<UserInfo>> entry = iter.next();
			List<UserInfo> list = entry.getValue();
			if (null != list) {
				int length = list.size();
				UserInfo userInfo2 = null;
				// Only the last match in each section is kept, and it is removed after the scan so
				// the index loop never sees the list shrink.
				for (int i = 0; i < length; i++) {
					UserInfo item = list.get(i);
					if (null != item) {
						if (userInfo.userId == item.userId) {
							userInfo2 = item;
						}
					}
				}
				if (null != userInfo2) {
					list.remove(userInfo2);
				}
			}
		}

		this.notifyDataSetChanged();
	}

	public void changeData(Map<String, List<UserInfo>> map) {
		this.notifyDataSetChanged();
		this.mMap = map;
		this.notifyDataSetChanged();
	}

	private class ViewHolder {
		ImageView imgHead;
		TextView nameView;
		TextView descView;
		ImageView imgVerify;
	}
}
