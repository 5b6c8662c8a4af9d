/*
 * Lets the user edit a list of school-name and specialty pairs passed in as a JSON list of maps,
 * and returns the edited list as JSON. onCreate parses the "json" extra and builds one inflated
 * row per map, keeping each map as that row's view tag. Rows can be added empty or deleted. commit
 * walks the rows in screen order, writes the trimmed field text back into each row's map and
 * returns the non-blank rows under "jsonParams" with RESULT_OK before finishing.
 */
package com.calnotia.core.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.evvilio.common.utils.InputMethodUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditEducationActivity extends BaseActivity {

	public final static String KEY_JSON = "json";
	public final static String KEY_JSON_PARAMS = "jsonParams";

	private LinearLayout mLayoutView;
	
	/**
	 * Confirm handler in the title bar; it hands the clicked view to commit so the soft keyboard
	 * can be dismissed from it.
	 */
	private OnClickListener onRightClickLisenter = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			updateUserAction("确认");
			commit(v);
		}
	};
	
	/**
	 * Rows added here get no tag, so commit creates a fresh map for them.
	 */
	private OnClickListener onAddClickLisenter = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			View view = createItemView();
			mLayoutView.addView(view);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_education);
		
		mLayoutView = (LinearLayout) findViewById(R.id.layoutList);
		
		setPageTitle(getPageTitleId());
		setRightImage(onRightClickLisenter, R.drawable.ic_check_white);
		TextView btnAdd = (TextView) findViewById(R.id.btnConfirm);
		btnAdd.setText(getAddBtnTextId());
		btnAdd.setOnClickListener(onAddClickLisenter);
		
		// A missing or empty extra yields null here, which becomes an empty list and then a single
		// blank row.
		List<Map<String, Object>> mapList = getList();
		if (mapList == null)
			mapList = new ArrayList<Map<String,Object>>();
		// always show at least one empty entry
		if (mapList.size() < 1) {
			Map<String, Object> item = new HashMap<String, Object>();
			mapList.add(item);
		}
		final List<Map<String, Object>> list = mapList;
		if (list != null) {
			for (final Map<String, Object> map : list) {
				if (map == null)
					continue;
				final View view = createItemView();
				mLayoutView.addView(view);
				// The parsed map travels with its row so commit can update it in place, keeping
				// any other keys the caller sent.
				view.setTag(map);
				
				TextView btnDelete = (TextView) view.findViewById(R.id.btnDelete);
				EditText editSchoolName = (EditText) view.findViewById(R.id.editSchoolName);
				EditText editSpecialty = (EditText) view.findViewById(R.id.editSpecialty);
				editSchoolName.setText(MapUtils.getStringValue(map, getKeyText()));
				editSpecialty.setText(MapUtils.getStringValue(map, getKeyValue()));
				
				// Replaces the delete listener set in createItemView so deleting also drops the
				// map from the loaded list, not just the row.
				btnDelete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						list.remove(map);
						mLayoutView.removeView(view);
					}
				});
			}
		}
	}
	
	private List<Map<String, Object>> getList() {
		List<Map<String, Object>> list = null;
		Intent intent = getIntent();
		if (intent != null) {
			String json = intent.getStringExtra(KEY_JSON);
			if (!TextUtils.isEmpty(json))
				list = JsonUtils.string2List(json);
		}
		return list;
	}
	
	/**
	 * Example: three rows holding ("  A ", ""), ("", "") and ("B", "C") produce two maps, {text
	 * key: "A", value key: ""} and {text key: "B", value key: "C"}; the all-blank middle row is
	 * skipped.
	 */
	protected void commit(View v) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		int count = mLayoutView.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = mLayoutView.getChildAt(i);
			if (view == null)
				continue;
			Map<String, Object> map = (Map<String, Object>) view.getTag();
			
			EditText editSchoolName = (EditText) view.findViewById(R.id.editSchoolName);
			String schoolName = (editSchoolName != null) ? editSchoolName.getText().toString().trim() : "";
			
			EditText editSpecialty = (EditText) view.findViewById(R.id.editSpecialty);
			String specialty = editSpecialty != null ? editSpecialty.getText().toString().trim() : "";
			
			// A row is dropped only when both trimmed fields are empty; one filled field is enough
			// to keep it.
			if (TextUtils.isEmpty(schoolName) && TextUtils.isEmpty(specialty))
				continue;
			
			if (map == null)
				map = new HashMap<String, Object>();
			if (map != null) {
				map.put(getKeyText(), schoolName);
				map.put(getKeyValue(), specialty);
			}
			
			list.add(map);
		}
		Intent intent = new Intent();
		intent.putExtra(KEY_JSON_PARAMS, new Gson().toJson(list));
		setResult(RESULT_OK, intent);
		InputMethodUtils.autoDismiss(v);
		finish();
	}
	
	/**
	 * These protected hooks supply the labels and the two map keys; changing getKeyText or
	 * getKeyValue changes both which values are loaded and which keys are written on commit.
	 */
	protected int getPageTitleId() {
		return R.string.user_education;
	}
	
	protected int getKeyTextId() {
		return R.string.school_name;
	}
	
	protected int getValueTextId() {
		return R.string.specialty;
	}
	
	protected int getAddBtnTextId() {
		return R.string.education_add;
	}
	
	protected String getKeyText() {
		return "schoolname";
	}
	
	protected String getKeyValue() {
		return "specialized";
	}
	
	private View createItemView() {
		final View view = LayoutInflater.from(this).inflate(R.layout.item_education, null);

		TextView textSchool = (TextView) view.findViewById(R.id.textSchool);
		TextView textSpecialty = (TextView) view.findViewById(R.id.textSpecialty);
		TextView btnDelete = (TextView) view.findViewById(R.id.btnDelete);
		
		textSchool.setText(getKeyTextId());
		textSpecialty.setText(getValueTextId());
		btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mLayoutView.removeView(view);
			}
		});
		
		return view;
	}
}
