/*
 * Shows a checkable list of domains passed in as JSON and returns the chosen ones as JSON.
 * onCreate reads the single-choice flag, builds the limit toast and calls initListView.
 * initListView parses the KEY_JSON_LIST extra into key/value maps, attaches a CheckApater and
 * pre-checks rows whose "k" matches an id from the comma-separated KEY_JSON extra. Checked state
 * lives only in the adapter's position-keyed map, which row clicks, checkbox callbacks and commit
 * all share. The confirm button runs commit, which puts the checked maps back into KEY_JSON as a
 * JSON array and finishes with RESULT_OK.
 */
package com.calnotia.core.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calnotia.core.R;
import com.evvilio.common.utils.DigitalUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 领域选择页面
 */
public class DomainActivity extends BaseActivity
{
	/**
	 * Extra holding the JSON array of option maps, each read through its "k" and "v" entries.
	 */
	public static final String KEY_JSON_LIST = "jsonList";
	/**
	 * Boolean extra; when true, only one row can be checked at a time.
	 */
	public static final String PARAM_SINGLE = "param_single";

	/**
	 * Extra used both ways: on input a comma-separated list of already checked ids, on output the
	 * JSON array of checked maps.
	 */
	public static final String KEY_JSON = "json";

	private static final String TAG = DomainActivity.class.getSimpleName();

	private ListView mListView;
	private CheckApater mApater;

	private List<Map<String, Object>> mMapList;

	private boolean isSingle = false;

	private String mMaxToastMsg;

	/**
	 * Upper bound on checked rows in multiple-choice mode; the listener undoes a sixth check when
	 * isCheckedMax reports it.
	 */
	private static final int CHECKED_COUNT_MAX = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_domain_check_list);
		setPageTitle(getPageTitleId());

		Intent intent = getIntent();
		isSingle = intent.getBooleanExtra(PARAM_SINGLE, false);

		setRightImage(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				updateUserAction("确认");
				commit();
			}
		}, R.drawable.ic_check_white);

		mListView = (ListView)findViewById(R.id.listView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// In single mode the whole map is reset so only this row is true, then a redraw
				// updates every checkbox. In multiple mode toggling the CheckBox fires its
				// listener, which records the state and applies the limit.
				if (isSingle)
				{
					mApater.checkedStatesMap.clear();
					mApater.checkedStatesMap.put(position, true);
					mApater.notifyDataSetChanged();
				} else
				{
					CheckBox mCheckBox = (CheckBox)view.findViewById(R.id.checkBox);
					// 改变CheckBox的状态
					mCheckBox.setChecked(!mCheckBox.isChecked());
				}

			}
		});
		mMaxToastMsg = getString(R.string.domain_checked_max);
		// The count put into the toast text is 1 in single mode and CHECKED_COUNT_MAX otherwise.
		mMaxToastMsg = String.format(mMaxToastMsg, isSingle ? 1 : CHECKED_COUNT_MAX);

		initListView();
	}

	private void initListView()
	{
		mMapList = getJsonMapList();
		// With no list extra, no adapter is created and commit later does nothing.
		if (mMapList != null)
		{
			if (mApater == null)
			{
				mApater = new CheckApater(this, mMapList);
				mListView.setAdapter(mApater);
			} else
			{
				mApater.setList(mMapList);
			}
			// 勾选处理
			final List<String> checkedIdList = getCheckedIdList();
			if (checkedIdList != null)
			{
				Map<Integer, Boolean> checkMap = mApater.getCheckedStatesMap();
				if (checkMap != null)
				{
					final int size = mMapList.size();
					final int checkedSize = checkedIdList.size();
					// Every row is compared with every id, so a row is checked when any id
					// converts to a number equal to its "k"; ids that match no row are ignored.
					// For example ids "3,7" check the rows whose "k" is 3 and 7.
					for (int i = 0; i < size; i++)
					{
						Map<String, Object> httpDomain = mMapList.get(i);
						if (httpDomain != null)
						{
							for (int j = 0; j < checkedSize; j++)
							{
								String checkId = checkedIdList.get(j);
								if (!TextUtils.isEmpty(checkId) && DigitalUtils.convertToLong(checkId) == MapUtils.getValue(httpDomain, "k"))
								{
									checkMap.put(i, true);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 获取界面传过来的已勾选id，使用逗号隔开
	 */
	private List<String> getCheckedIdList()
	{
		Intent intent = getIntent();
		if (intent != null)
		{
			String checkedJson = intent.getStringExtra(KEY_JSON);
			if (!TextUtils.isEmpty(checkedJson))
			{
				String[] arr = checkedJson.split(",");
				List<String> mList = Arrays.asList(arr);
				// 转换为List
				return mList;
			}
		}
		return null;
	}

	/**
	 * 获取界面传过来的json串 (KEY=KEY_JSON_LIST)
	 */
	private List<Map<String, Object>> getJsonMapList()
	{
		Intent intent = getIntent();
		return (intent == null) ? null : JsonUtils.string2List(intent.getStringExtra(KEY_JSON_LIST));
	}

	private class CheckApater extends AbstractAdapter<Map<String, Object>>
	{

		/**
		 * 用于记录每一项的勾选状态
		 */
		private final Map<Integer, Boolean> checkedStatesMap = new HashMap<Integer, Boolean>();

		/**
		 * Every position starts false so the map has an entry per row before any click.
		 */
		@SuppressLint("UseSparseArrays")
		public CheckApater(Context context, List<Map<String, Object>> data)
		{
			super(context, data);
			/* 将所有项的初始状态设为false */
			for (int i = 0; i < data.size(); i++)
			{
				checkedStatesMap.put(i, false);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.evvilio.common.widget.AbstractAdapter#createView(int,
		 * android.view.View, android.view.LayoutInflater)
		 */
		@Override
		public View createView(int position, View convertView, LayoutInflater inflater)
		{
			ViewHoler holder;
			if (convertView == null)
			{
				holder = new ViewHoler();
				convertView = inflater.inflate(R.layout.layout_checkbox, null);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
				holder.textView = (TextView)convertView.findViewById(R.id.textView);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHoler)convertView.getTag();
			}
			Map<String, Object> map = getItem(position);
			initItemView(map, holder, position);
			return convertView;
		}

		private void initItemView(Map<String, Object> map, ViewHoler holder, final int position)
		{
			if (map != null && holder != null)
			{
				holder.textView.setText(MapUtils.getStringValue(map, "v"));
				holder.textView.setTag(MapUtils.getStringValue(map, "k"));
				// 先移除监听器，避免设置勾选状态时触发回调
				holder.checkBox.setOnCheckedChangeListener(null);
				// Positions missing after a single-mode clear read as unchecked.
				holder.checkBox.setChecked(checkedStatesMap.get(position) == null ? false : checkedStatesMap.get(position));
				holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// Single mode: a check or uncheck replaces all state with this row's value
						// alone.
						if (isSingle)
						{
							mApater.checkedStatesMap.clear();
							mApater.checkedStatesMap.put(position, isChecked);
							mApater.notifyDataSetChanged();
						} else
						{
							checkedStatesMap.put(position, isChecked);
							// The new state is stored first so the count includes it; over the
							// limit, false is stored again and the box is unchecked.
							if (isCheckedMax())
							{
								ToastUtil.show(DomainActivity.this, mMaxToastMsg);
								buttonView.setChecked(false);
								checkedStatesMap.put(position, false);
							} else
							{
								buttonView.setChecked(isChecked);
							}
						}
					}
				});
			}
		}

		private class ViewHoler
		{
			TextView textView;
			CheckBox checkBox;
		}

		/**
		 * @return the checkedStatesMap
		 */
		public Map<Integer, Boolean> getCheckedStatesMap()
		{
			return checkedStatesMap;
		}

		/**
		 * Counts true entries; with CHECKED_COUNT_MAX 5, checking a sixth row gives count 6 and
		 * returns true. In single mode a count above 1 returns false.
		 */
		private boolean isCheckedMax()
		{
			int count = 0;
			for (Map.Entry<Integer, Boolean> entry : checkedStatesMap.entrySet())
			{
				if (entry != null && entry.getValue())
				{
					count += 1;
				}
			}

			if (isSingle && count > 1)
			{
				return false;
			}

			return count > CHECKED_COUNT_MAX;
		}
	}

	private void commit()
	{
		// If the list was never loaded nothing is returned and the page stays open.
		if (mApater != null && mMapList != null)
		{
			Map<Integer, Boolean> checkMap = mApater.getCheckedStatesMap();
			if (checkMap != null)
			{
				int size = mApater.getCount();
				List<Map<String, Object>> listMap = new ArrayList<Map<String, Object>>();
				// Only true entries whose position is inside the adapter's range are collected, in
				// the map's iteration order.
				for (Map.Entry<Integer, Boolean> entry : checkMap.entrySet())
				{
					if (entry != null && entry.getValue())
					{
						int key = entry.getKey();
						if (key >= 0 && key <= size - 1)
						{
							Map<String, Object> map = mApater.getItem(key);
							if (map != null)
							{
								listMap.add(map);
							}

						}
					}
				}
				Intent intent = new Intent();
				intent.putExtra(KEY_JSON, new Gson().toJson(listMap));
				this.setResult(RESULT_OK, intent);
				this.finish();
			}
		}
	}

	private int getPageTitleId()
	{
		return R.string.follow_domian_text;
	}

}
