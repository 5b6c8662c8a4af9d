/*
 * Builds a filter bar of radio tabs whose popups let the user narrow a list by position, area,
 * status, domain and a two-level need choice, and reports the chosen criteria to an IFilter.
 * Checking a tab runs onCheckedChanged, which opens either a list popup backed by one of the
 * CheckInfo lists or the need popup. Picking an item updates the shared maps parameter map,
 * relabels the tab, calls the filter and silently clears the tab selection. The tab hit rectangles
 * and lastCheckId let a touch outside an open popup switch straight to another tab, and each
 * interaction is passed as a label to UserActionLineDao.
 */
package com.calnotia.core.activity.common;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.calnotia.core.R;
import com.calnotia.core.db.dao.UserActionLineDao;
import com.calnotia.core.db.model.CityInfo;
import com.evvilio.common.utils.FileUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.ViewUtils;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChoiseView extends LinearLayout implements
		RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {

	/**
	 * One selectable row in a list popup; only the first element of each list uses firstPosition,
	 * where changeChecked stores the scroll position that showPopMenu restores.
	 */
	public static class CheckInfo {
		public boolean isChecked;
		public String name;
		public int firstPosition;
		public long id;
	}

	/**
	 * Renders CheckInfo rows as CheckedTextView items, keeping a ViewHolder in the row's tag so
	 * recycled rows skip findViewById.
	 */
	protected class CheckBoxAdapter extends AbstractAdapter<CheckInfo> {

		public CheckBoxAdapter(Context context, List<CheckInfo> data) {
			super(context, data);
		}

		@Override
		public View createView(int position, View convertView,
				LayoutInflater inflater) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_single_checked,
						null);
				holder.textView = (CheckedTextView) convertView
						.findViewById(R.id.textView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			bingItemView((CheckInfo) getItem(position), holder);
			return convertView;
		}

		private class ViewHolder {
			CheckedTextView textView;
		}

		/**
		 * Ignores a null item or holder; the row reflects the model's isChecked flag, which init
		 * and changeChecked keep true for exactly one entry per list.
		 */
		private void bingItemView(CheckInfo item, ViewHolder holder) {
			if (item != null && holder != null) {
				holder.textView.setText(item.name);
				holder.textView.setCheckMarkDrawable(null);
				holder.textView.setChecked(item.isChecked);
			}
		}
	}

	/**
	 * Receives the parameter map after each change; the same HashMap instance is passed every
	 * time, so later removals also show in any reference the receiver keeps.
	 */
	public static interface IFilter {
		public void filter(HashMap<String, String> map);
	}

	/**
	 * Adapter of the list popup last shown; onItemClick reads the picked CheckInfo through it, so
	 * it must match the list that showPopMenu was given.
	 */
	protected CheckBoxAdapter mAdapter;

	protected RadioButton mTabArea, mTabNeed, mTabStatus, mTabPosition,
			mTabDomian;
	protected RadioGroup mRadioGroup;
	protected List<CheckInfo> mAreaList, mStatusList, mPositionList, mDomainList;
	protected String[] mAreas, mStatus, mPositions, mDomains;
	PopupWindow mPopMenu;
	protected PopupWindow mPopNeed;
	/**
	 * Set by hideOtherNeed and read only when the need popup is first built, because later calls
	 * reuse mPopNeed.
	 */
	boolean SingleNeedMode;
	IFilter filter;
	UserActionLineDao mUserActionLineDao;
	/**
	 * Filter parameters handed to IFilter: orientation, phase and domain hold list positions as
	 * strings, sheng holds an area id, and need, need_have and need_need describe the need choice.
	 */
	HashMap<String, String> maps = new HashMap<String, String>();

	public ChoiseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.filter_choise, this);
		init();
	}

	public ChoiseView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.filter_choise, this);
		init();
	}

	/**
	 * Leaves only the need tab visible and switches the need popup to single mode; non-empty text
	 * becomes the tab label and the preset later looked up by doFilterParam. It must run before
	 * the need tab is first opened, since that popup is built once and reused.
	 */
	public void hideOtherNeed(String need) {
		mTabPosition.setVisibility(View.GONE);
		mTabArea.setVisibility(View.GONE);
		mTabStatus.setVisibility(View.GONE);
		mTabDomian.setVisibility(View.GONE);
		SingleNeedMode = true;
		if (!TextUtils.isEmpty(need)) {
			preNeedType = need;
			mTabNeed.setText(need);
		} else {
			mTabNeed.setText("全部");
		}
	}

	String preNeedType;

	public void hideDomain() {
		mTabDomian.setVisibility(View.GONE);
	}

	public void showDomain() {
		mTabDomian.setVisibility(View.VISIBLE);
	}

	public void hideNeed() {
		mTabNeed.setVisibility(View.GONE);
	}

	public void showNeed() {
		mTabNeed.setVisibility(View.VISIBLE);
	}

	/**
	 * Creates the DAO on first use and hands it the action label.
	 */
	protected void updateUserAction(String name) {
		mUserActionLineDao = (mUserActionLineDao == null) ? new UserActionLineDao(
				getContext()) : mUserActionLineDao;
		mUserActionLineDao.update(name);
	}

	/**
	 * Binds the tabs and builds the four option lists. The area list starts with a "全部" entry of
	 * id 0 followed by each non-null CityInfo parsed from the province.json asset; a null parse
	 * result leaves only that entry.
	 */
	protected void init() {
		mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);

		mTabPosition = (RadioButton) findViewById(R.id.tab_position);
		mTabArea = (RadioButton) findViewById(R.id.tab_area);
		mTabStatus = (RadioButton) findViewById(R.id.tab_status);
		mTabDomian = (RadioButton) findViewById(R.id.tab_domian);
		mTabNeed = (RadioButton) findViewById(R.id.tab_need);

		List<CityInfo> list = JsonUtils.string2Obj(
				FileUtils.readAssetsFile("province.json", getContext()),
				new TypeToken<List<CityInfo>>() {
				});
		mAreaList = new ArrayList<CheckInfo>();
		CheckInfo mQuanBuInfo = new CheckInfo();
		mQuanBuInfo.name = "全部";
		mQuanBuInfo.id = 0;
		mAreaList.add(mQuanBuInfo);

		if (list != null) {
			for (CityInfo cityInfo : list) {
				if (cityInfo != null) {
					CheckInfo info = new CheckInfo();
					info.name = cityInfo.name;
					info.id = cityInfo.id;
					mAreaList.add(info);
				}
			}
		}

		// array2List drops empty strings, so the list positions that onItemClick stores as filter
		// values count only the non-empty resource entries.
		mPositions = getResources().getStringArray(R.array.filter_position);
		mPositionList = array2List(mPositions);
		mStatus = getResources().getStringArray(R.array.filter_status);
		mStatusList = array2List(mStatus);
		mDomains = getResources().getStringArray(R.array.filter_domian);
		mDomainList = array2List(mDomains);
		mRadioGroup.setOnCheckedChangeListener(this);

		// Index 0 of every list starts checked; each list needs at least one entry or get(0)
		// throws.
		mAreaList.get(0).isChecked = true;
		mStatusList.get(0).isChecked = true;
		mPositionList.get(0).isChecked = true;
		mDomainList.get(0).isChecked = true;
	}

	/**
	 * Makes position the only checked entry and records firstPosition on element 0 so the popup
	 * reopens at the same scroll place; data must be non-empty and position in range.
	 */
	protected void changeChecked(List<CheckInfo> data, int position,
			int firstPosition) {
		if (data != null) {
			data.get(0).firstPosition = firstPosition;

			for (CheckInfo info : data) {
				info.isChecked = false;
			}
			data.get(position).isChecked = true;
		}
	}

	/**
	 * Handles a pick in the list popup according to the tab still checked. For each tab the old
	 * key is removed first, so choosing the "全部" entry leaves the key absent and restores the
	 * tab's default label; any other entry stores its value, e.g. the third status row puts
	 * phase="2", while an area row puts its CityInfo id under sheng.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (mRadioGroup.getCheckedRadioButtonId()) {
		case R.id.tab_position:
			maps.remove("orientation");
			changeChecked(mPositionList, position, parent.getFirstVisiblePosition());
			updateUserAction("定位");
			if ("全部".equals(((CheckInfo) mAdapter.getItem(position)).name)) {
				mTabPosition.setText("定位");
			} else {
				mTabPosition.setText(((CheckInfo) mAdapter.getItem(position)).name);
				maps.put("orientation", String.valueOf(position));
			}
			break;

		case R.id.tab_area:
			maps.remove("sheng");
			changeChecked(mAreaList, position, parent.getFirstVisiblePosition());
			updateUserAction("地区");
			if ("全部".equals(((CheckInfo) mAdapter.getItem(position)).name)) {
				mTabArea.setText("地区");
			} else {
				mTabArea.setText(((CheckInfo) mAdapter.getItem(position)).name);
				maps.put("sheng", ((CheckInfo) mAdapter.getItem(position)).id + "");
			}
			break;
		case R.id.tab_status:
			maps.remove("phase");
			changeChecked(mStatusList, position, parent.getFirstVisiblePosition());
			updateUserAction("状态");
			if ("全部".equals(((CheckInfo) mAdapter.getItem(position)).name)) {
				mTabStatus.setText("状态");
			} else {
				mTabStatus.setText(((CheckInfo) mAdapter.getItem(position)).name);
				maps.put("phase", String.valueOf(position));
			}
			break;
		case R.id.tab_domian:
			maps.remove("domain");
			changeChecked(mDomainList, position, parent.getFirstVisiblePosition());
			updateUserAction("领域");
			if ("全部".equals(((CheckInfo) mAdapter.getItem(position)).name)) {
				mTabDomian.setText("领域");
			} else {
				mTabDomian.setText(((CheckInfo) mAdapter.getItem(position)).name);
				maps.put("domain", String.valueOf(position));
			}
			break;

		default:
			break;
		}
		// Closes the popup before notifying the filter; its dismiss listener may also uncheck the
		// tab.
		if (mPopMenu != null && mPopMenu.isShowing()) {
			mPopMenu.dismiss();
		}
		if (filter != null)
			filter.filter(maps);

		// The listener is detached while clearing so onCheckedChanged does not run with -1, and
		// the same tab can be tapped again to reopen its popup.
		mRadioGroup.setOnCheckedChangeListener(null);
		mRadioGroup.clearCheck();
		mRadioGroup.setOnCheckedChangeListener(this);

	}

	public void setFilter(IFilter filter) {
		this.filter = filter;
	}

	/**
	 * Presets the area filter and notifies at once; mAreaList keeps its own checked entry, so the
	 * area popup still marks whatever was checked there.
	 */
	public void setDefaultProvince(String provinceId, String provinceName) {
		mTabArea.setText(provinceName);
		maps.put("sheng", String.valueOf(provinceId));
		if (filter != null)
			filter.filter(maps);
	}

	/**
	 * Tab hit rectangles in each tab's parent coordinates, filled on a checked change and used by
	 * the touch interceptor to tell which tab an outside touch landed on.
	 */
	Rect areaRect = new Rect();
	Rect positionRect = new Rect();
	Rect statusRect = new Rect();
	Rect domainRect = new Rect();
	Rect needRect = new Rect();

	/**
	 * Id of the most recently reported tab, possibly -1 after a clear; the touch interceptor skips
	 * this tab, so touching the tab whose popup is open falls through to closing it.
	 */
	protected int lastCheckId;

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The rects are captured only while needRect has zero height, so normally once after
		// layout; later layout or visibility changes are not picked up.
		if (needRect.height() == 0) {
			mTabNeed.getHitRect(needRect);
			mTabDomian.getHitRect(domainRect);
			mTabStatus.getHitRect(statusRect);
			mTabPosition.getHitRect(positionRect);
			mTabArea.getHitRect(areaRect);
		}
		lastCheckId = checkedId;
		// The logged label for the position and status tabs depends on whether the domain tab is
		// visible; the popup content does not.
		switch (checkedId) {
		case R.id.tab_position:
			updateUserAction(mTabDomian.getVisibility() == View.VISIBLE ? "定位"
					: "排序");
			showPopMenu(this, mPositionList);
			break;
		case R.id.tab_area:
			updateUserAction("地区");
			showPopMenu(this, mAreaList);
			break;
		case R.id.tab_status:
			updateUserAction(mTabDomian.getVisibility() == View.VISIBLE ? "状态"
					: "领域");
			showPopMenu(this, mStatusList);
			break;
		case R.id.tab_domian:
			updateUserAction("领域");
			showPopMenu(this, mDomainList);
			break;
		case R.id.tab_need:
			updateUserAction("需求");
			showPopMenu();
			break;
		}
	}

	/**
	 * Rebuilds the list popup for the given data on every call, replacing any open one. The list
	 * height is half the space from this view's hit-rect bottom to the screen height, e.g. a 1920
	 * px screen with the bottom at 240 gives 840 px.
	 */
	protected void showPopMenu(AdapterView.OnItemClickListener l, List<CheckInfo> data) {
		if (mPopMenu != null && mPopMenu.isShowing()) {
			mPopMenu.dismiss();
		}
		int width = getContext().getResources().getDisplayMetrics().widthPixels;
		View mContentView = View.inflate(getContext(), R.layout.menu_pop, null);
		// A tap that reaches the content root rather than the list closes the popup.
		mContentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPopMenu != null && mPopMenu.isShowing()) {
					mPopMenu.dismiss();
				}
			}
		});
		mContentView.findViewById(R.id.img_arrow).setVisibility(View.GONE);
		ListView lvMenu = (ListView) mContentView.findViewById(R.id.lv_list);
		lvMenu.setBackgroundColor(0xeeffffff);
		mAdapter = new CheckBoxAdapter(getContext(), data);
		// Restores the scroll offset saved on element 0 by changeChecked.
		lvMenu.setSelectionFromTop(data.get(0).firstPosition, 0);
		lvMenu.setAdapter(mAdapter);
		lvMenu.setOnItemClickListener(l);
		lvMenu.setDividerHeight(0);
		Rect outRect = new Rect();
		getHitRect(outRect);
		int hei = getResources().getDisplayMetrics().heightPixels;
		int height = hei - outRect.bottom;
		ViewGroup.LayoutParams params = lvMenu.getLayoutParams();
		params.height = height / 2;
		lvMenu.setLayoutParams(params);
		mPopMenu = new PopupWindow(mContentView, width, LayoutParams.MATCH_PARENT);
		mPopMenu.setFocusable(true);
		mPopMenu.setOutsideTouchable(true);
		mPopMenu.setBackgroundDrawable(new ColorDrawable(0x55000000));
		mPopMenu.update();
		// measure(0, 0) passes UNSPECIFIED specs, so the content reports its natural size.
		mPopMenu.getContentView().measure(0, 0);
		mPopMenu.setTouchInterceptor(listener);
		// On dismiss the checked tab is unchecked with the listener detached, so no popup reopens,
		// and a later tap on the same tab fires onCheckedChanged again.
		mPopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (mRadioGroup.getCheckedRadioButtonId() != -1) {
					mRadioGroup.setOnCheckedChangeListener(null);
					((RadioButton) mRadioGroup
							.findViewById(mRadioGroup.getCheckedRadioButtonId()))
							.setChecked(false);
					mPopMenu = null;
					mRadioGroup.setOnCheckedChangeListener(ChoiseView.this);
				}
				mRadioGroup.setOnCheckedChangeListener(ChoiseView.this);
			}
		});
		mPopMenu.showAsDropDown(this);
	}

	/**
	 * Touch interceptor shared by both popups. r is the touched view's hit rect, cached until an
	 * outside touch is handled. An outside touch is tested against each visible tab other than
	 * lastCheckId, with y negated so points above the popup's top edge map onto the tab rects; a
	 * hit checks that tab, which opens its popup through onCheckedChanged, and a miss clears the
	 * tabs and closes both popups. Returning false keeps the popup's own handling.
	 */
	OnTouchListener listener = new OnTouchListener() {
		Rect r = null;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (r == null) {
				r = new Rect();
				v.getHitRect(r);
			}

			if (!r.contains((int) event.getX(), (int) event.getY())) {
				if ((lastCheckId != mTabArea.getId())
						&& mTabArea.getVisibility() == View.VISIBLE
						&& areaRect.contains((int) event.getX(),
								(int) event.getY() * -1)) {
					mRadioGroup.check(mTabArea.getId());
					r = null;
				} else if ((lastCheckId != mTabPosition.getId())
						&& mTabPosition.getVisibility() == View.VISIBLE
						&& positionRect.contains((int) event.getX(),
								(int) event.getY() * -1)) {
					mTabPosition.setChecked(true);
					r = null;
				} else if ((lastCheckId != mTabStatus.getId())
						&& mTabStatus.getVisibility() == View.VISIBLE
						&& statusRect.contains((int) event.getX(),
								(int) event.getY() * -1)) {
					mRadioGroup.clearCheck();
					mTabStatus.setChecked(true);
					r = null;
				} else if ((lastCheckId != mTabDomian.getId())
						&& mTabDomian.getVisibility() == View.VISIBLE
						&& domainRect.contains((int) event.getX(),
								(int) event.getY() * -1)) {
					mTabDomian.setChecked(true);
					r = null;
				} else if ((lastCheckId != mTabNeed.getId())
						&& mTabNeed.getVisibility() == View.VISIBLE
						&& needRect.contains((int) event.getX(),
								(int) event.getY() * -1)) {
					mTabNeed.setChecked(true);
					r = null;
				} else {
					// With the listener attached, clearCheck reports -1 to onCheckedChanged, which
					// matches no tab and only records lastCheckId.
					mRadioGroup.clearCheck();
					if (mPopMenu != null && mPopMenu.isShowing())
						mPopMenu.dismiss();
					if (mPopNeed != null && mPopNeed.isShowing())
						mPopNeed.dismiss();
					mRadioGroup.setOnCheckedChangeListener(ChoiseView.this);
					r = null;
				}
			}

			return false;
		}
	};

	/**
	 * Shows the need popup, building it only on the first call; later calls show the same window
	 * with its selections kept.
	 */
	protected void showPopMenu() {
		if (mPopNeed != null) {
			mPopNeed.showAsDropDown(this);
		} else {
			int width = getContext().getResources().getDisplayMetrics().widthPixels;
			View mContentView = View.inflate(getContext(),
					R.layout.activity_dialog_need_type_choise, null);
			mContentView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mPopNeed != null && mPopNeed.isShowing()) {
						mPopNeed.dismiss();
					}
				}
			});
			mContentView.setBackgroundColor(0x55000000);
			mContentView.findViewById(R.id.TitleBar).setVisibility(View.GONE);
			ViewGroup group = (ViewGroup) mContentView.findViewById(R.id.need);
			final CheckBox checkBox = (CheckBox) group
					.findViewById(R.id.checkBox);
			checkBox.setVisibility(View.VISIBLE);
			Drawable[] drawables = checkBox.getCompoundDrawables();
			// 取得checkbox左边的图标并调整大小
			if (drawables[0] != null) {
				// 这一步必须要做,否则不会显示.
				drawables[0].setBounds(0, 0,
						drawables[0].getIntrinsicWidth() * 2 / 3,
						drawables[0].getIntrinsicHeight() * 2 / 3);
				// setCompoundDrawables draws with the bounds just set, e.g. a 48×48 icon becomes
				// 32×32.
				checkBox.setCompoundDrawables(drawables[0], drawables[1],
						drawables[2], drawables[3]);
			}
			ViewUtils.measureView(mContentView);

			// mGroup1's checked text becomes need_have and mGroup2's becomes need_need; mGroup2's
			// buttons are relabelled from the mGroup1 choice by changeGroup2.
			final RadioGroup mGroup1 = ((RadioGroup) mContentView
					.findViewById(R.id.radio_group1));
			final RadioGroup mGroup2 = ((RadioGroup) mContentView
					.findViewById(R.id.radio_group2));

			mGroup1.clearCheck();
			mGroup2.clearCheck();
			mGroup1.getChildAt(0).setVisibility(View.VISIBLE);
			// Applies a need choice: need=1 marks the need filter active, and unless the picked
			// button reads "全部" the checked texts of both groups become need_have and need_need.
			// For "全部" only need remains and mGroup1 resets to its first button, re-running
			// mGroup1Listener. The tab label and the user-action log change only when a filter is
			// set.
			final RadioGroup.OnCheckedChangeListener mGroup2Listener = new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId != -1) {
						maps.put("need", "1");
						maps.remove("need_have");
						maps.remove("need_need");
						String need = ((RadioButton) group
								.findViewById(checkedId)).getText().toString();
						if (!"全部".equals(need)) {
							// A button in mGroup1 must be checked when this runs.
							maps.put("need_have",
									((RadioButton) mGroup1
											.findViewById(mGroup1
													.getCheckedRadioButtonId()))
											.getText().toString());

							maps.put("need_need",
									((RadioButton) group.findViewById(checkedId))
											.getText().toString());
						} else {
							mGroup1.check(mGroup1.getChildAt(0).getId());
						}
						// mPopNeed is still null while the popup is being built, so setup calls
						// skip the dismiss but still run the filter.
						if (mPopNeed != null && mPopNeed.isShowing()) {
							mPopNeed.dismiss();
						}
						{
							if (filter != null) {
								filter.filter(maps);
								if (maps.containsKey("need")) {
									if (maps.containsKey("need_need")) {
										mTabNeed.setText(maps.get("need_need"));
									} else {
										mTabNeed.setText("全部");
									}
								} else {
									mTabNeed.setText("需求");
								}

								if (maps.containsKey("need")) {
									if (maps.containsKey("need_have")) {
										updateUserAction("需求筛选"
												+ maps.get("need_have"));
									} else {
										updateUserAction("需求筛选全部");
									}
								}
							}
							// 避免已选中重复点击不触发事件的问题
							mRadioGroup.setOnCheckedChangeListener(null);
							mRadioGroup.clearCheck();
							mRadioGroup
									.setOnCheckedChangeListener(ChoiseView.this);
						}
					}
				}
			};
			// Relabels mGroup2 for the chosen mGroup1 text with mGroup2's listener detached, so
			// clearing and relabelling it applies no filter, and ticks the checkbox. Texts not
			// listed only clear mGroup2; "有项目" shows three buttons and hides the rest.
			final RadioGroup.OnCheckedChangeListener mGroup1Listener = new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {

					if (checkedId != -1) {
						mGroup2.setOnCheckedChangeListener(null);
						checkBox.setChecked(true);
						mGroup2.clearCheck();
						String text = ((TextView) group
								.findViewById(checkedId)).getText().toString();
						if (text.equals("有技能")) {
							changeGroup2(mGroup2, -1, "求加入");
						} else if (text.equals("有创意")) {
							changeGroup2(mGroup2, -1, "求交流");
						} else if (text.equals("有项目")) {
							changeGroup2(mGroup2, -1, "求搭档", "求资本", "求合作");
						} else if (text.equals("有资本")) {
							changeGroup2(mGroup2, -1, "求项目");
						} else if (text.equals("全部")) {
							changeGroup2(mGroup2, -1, "全部");
						}
						mGroup2.setOnCheckedChangeListener(mGroup2Listener);
					}
				}

			};

			// Ticking the box selects mGroup1's first button if none is checked. Unticking resets
			// the popup: both groups are cleared with listeners detached, mGroup2's first five
			// buttons hidden, the need keys removed, the popup closed and the filter notified,
			// then every listener is reattached and the tab selection cleared silently. mGroup2
			// must have at least five children.
			CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						if (mGroup1.getCheckedRadioButtonId() == -1) {
							mGroup1.check(mGroup1.getChildAt(0).getId());
						}
					} else {
						mGroup1.setOnCheckedChangeListener(null);
						mGroup2.setOnCheckedChangeListener(null);
						mGroup1.clearCheck();
						mGroup2.clearCheck();
						mGroup2.getChildAt(0).setVisibility(View.GONE);
						mGroup2.getChildAt(1).setVisibility(View.GONE);
						mGroup2.getChildAt(2).setVisibility(View.GONE);
						mGroup2.getChildAt(3).setVisibility(View.GONE);
						mGroup2.getChildAt(4).setVisibility(View.GONE);
						maps.remove("need");
						maps.remove("need_have");
						maps.remove("need_need");
						// The listener is attached only after the initial setChecked(false), so
						// this branch runs only once mPopNeed exists.
						mPopNeed.dismiss();
						if (filter != null) {
							filter.filter(maps);
							if (maps.containsKey("need")) {
								if (maps.containsKey("need_need")) {
									updateUserAction("需求筛选"
											+ maps.get("need_need"));
									mTabNeed.setText(maps.get("need_need"));
								} else {
									updateUserAction("需求筛选全部");
									mTabNeed.setText("全部");
								}
							} else {
								mTabNeed.setText("需求");
								updateUserAction("需求筛选无");
							}
						}
						mGroup1.setOnCheckedChangeListener(mGroup1Listener);
						mGroup2.setOnCheckedChangeListener(mGroup2Listener);
						mRadioGroup.setOnCheckedChangeListener(null);
						mRadioGroup.clearCheck();
						mRadioGroup.setOnCheckedChangeListener(ChoiseView.this);
					}
				}
			};

			// Checking and then clearing the first button runs mGroup1Listener once, so mGroup2's
			// labels and visibility follow that button's text, and leaves nothing selected.
			mGroup1.setOnCheckedChangeListener(mGroup1Listener);
			mGroup1.check(mGroup1.getChildAt(0).getId());
			mGroup1.clearCheck();
			mGroup2.getChildAt(0).setVisibility(View.GONE);
			mGroup2.clearCheck();
			mGroup2.setOnCheckedChangeListener(mGroup2Listener);
			mGroup2.setBackgroundColor(getResources().getColor(
					R.color.stoke));
			// Undoes the tick set by the priming check above; mCheckListener is attached only
			// afterwards, so maps and the filter are untouched.
			checkBox.setChecked(false);
			checkBox.setOnCheckedChangeListener(mCheckListener);

			// Single mode hides the checkbox section and preselects the first button of both
			// groups, which runs mGroup2Listener and applies the need filter during construction.
			// With a preset text, doFilterParam fills need_have and need_need, and the loops check
			// the buttons carrying those texts, re-running both listeners; if no button matches,
			// the doFilterParam values stay in maps.
			if (SingleNeedMode) {
				mContentView.findViewById(R.id.need).setVisibility(View.GONE);
				maps.put("need", "1");
				mGroup1.check(mGroup1.getChildAt(0).getId());
				mGroup2.check(mGroup2.getChildAt(0).getId());
				if (!TextUtils.isEmpty(preNeedType)) {
					doFilterParam(preNeedType);

					for (int i = 0; i < mGroup1.getChildCount(); i++) {
						RadioButton _rbtn = (RadioButton) mGroup1.getChildAt(i);
						if (_rbtn.getText().toString()
								.equals(maps.get("need_have"))) {
							mGroup1.check(_rbtn.getId());
							break;
						}
					}

					for (int i = 0; i < mGroup2.getChildCount(); i++) {
						RadioButton _rbtn = (RadioButton) mGroup2.getChildAt(i);
						if (_rbtn.getText().toString()
								.equals(maps.get("need_need"))) {
							mGroup2.check(_rbtn.getId());
							break;
						}
					}
				}
			}
			// Built only once; unlike the list popup's, this dismiss listener keeps mPopNeed, so
			// its group selections persist between openings.
			mPopNeed = new PopupWindow(mContentView, width,
					LayoutParams.MATCH_PARENT);
			mPopNeed.setFocusable(true);
			mPopNeed.setOutsideTouchable(true);
			mPopNeed.setBackgroundDrawable(new BitmapDrawable());
			mPopNeed.update();
			mPopNeed.getContentView().measure(0, 0);
			mPopNeed.setTouchInterceptor(listener);
			mPopNeed.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					if (mRadioGroup.getCheckedRadioButtonId() != -1) {
						mRadioGroup.setOnCheckedChangeListener(null);
						((RadioButton) mRadioGroup
								.findViewById(mRadioGroup
										.getCheckedRadioButtonId()))
								.setChecked(false);
						mRadioGroup.setOnCheckedChangeListener(ChoiseView.this);
					}

				}
			});
			mPopNeed.showAsDropDown(this);
		}
	}

	/**
	 * Maps a preset need text to a need_have and need_need pair; texts not listed leave maps
	 * unchanged. The caller passes only non-empty text.
	 */
	void doFilterParam(String preNeedType) {

		if (preNeedType.equals("他们想加入创业团队")) {
			maps.put("need_have", "有技能");
			maps.put("need_need", "求加入");
		} else if (preNeedType.equals("他们想交流创意想法")) {
			maps.put("need_have", "有创意");
			maps.put("need_need", "求交流");
		} else if (preNeedType.equals("他们的项目在寻求创业搭档")) {
			maps.put("need_have", "有项目");
			maps.put("need_need", "求搭档");
		} else if (preNeedType.equals("他们的项目在寻求投资")) {
			maps.put("need_have", "有项目");
			maps.put("need_need", "求资本");
		} else if (preNeedType.equals("他们的项目在寻求合作")) {
			maps.put("need_have", "有项目");
			maps.put("need_need", "求合作");
		} else if (preNeedType.equals("他们的项目在寻求媒体报道")) {
			maps.put("need_have", "有项目");
			maps.put("need_need", "求报道");
		} else if (preNeedType.equals("他们的项目在寻求顾问")) {
			maps.put("need_have", "有项目");
			maps.put("need_need", "求顾问");
		} else if (preNeedType.equals("他们想投资靠谱项目")) {
			maps.put("need_have", "有资本");
			maps.put("need_need", "求项目");
		}
	}

	/**
	 * Shows one mGroup2 button per string, in order and with that text, and hides the rest; every
	 * button ends unchecked. Three strings on five children make children 0–2 visible and 3–4
	 * gone. A needDefalutPosition of -1, which every caller passes, matches no child.
	 */
	protected void changeGroup2(RadioGroup mGroup2, int needDefalutPosition,
			String... strings) {
		int length = mGroup2.getChildCount();
		for (int i = 0; i < length; i++) {
			RadioButton btn = (RadioButton) mGroup2.getChildAt(i);
			if (i == needDefalutPosition) {
				mGroup2.check(btn.getId());
			}
			btn.setChecked(false);
			if (i >= strings.length) {
				btn.setVisibility(View.GONE);
			} else {
				btn.setVisibility(View.VISIBLE);
				btn.setText(strings[i]);
			}
		}
	}

	/**
	 * Converts resource strings to unchecked CheckInfo rows, skipping null or empty strings; a
	 * null array gives an empty list.
	 */
	protected List<CheckInfo> array2List(String[] array) {
		List<CheckInfo> data = new ArrayList<ChoiseView.CheckInfo>();
		if (array != null) {
			for (String name : array) {
				if (!TextUtils.isEmpty(name)) {
					CheckInfo info = new CheckInfo();
					info.isChecked = false;
					info.name = name;
					data.add(info);
				}
			}
		}

		return data;
	}
}
