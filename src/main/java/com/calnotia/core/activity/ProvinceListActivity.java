/*
 * Picks a province, and optionally a city within it, from lists read out of the app's assets.
 * loadJsonData reads province.json into a list and city.json into a map from province id to that
 * province's cities. When the PARAM_JUST_PROVINCE extra is true, a click returns the province as
 * JSON under RESULT_DATA. Otherwise a click opens ProvinceCityListActivity for that province's
 * cities and, when a city comes back, returns the province and city together as "areaJson".
 * mCurrentProvince links the click to that later result and is kept in the saved instance state,
 * so it survives recreation in between.
 */
package com.calnotia.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.db.model.CityInfo;
import com.calnotia.core.widget.title.TitleView;
import com.evvilio.common.utils.FileUtils;
import com.evvilio.common.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProvinceListActivity extends BaseCityListActivity implements OnItemClickListener {
	public static final String PARAM_JUST_PROVINCE = "province";
	public static final String PARAM_ADD_ALL_SECLTION = "PARAM_ADD_ALL_SECLTION";
	public static final String RESULT_DATA = "RESULT_DATA";
	private static final int REQUEST_CODE = 1011;
	public static final String PARAM_TITLE = "title";
	private ListView mListView;

	protected List<CityInfo> mProvinceList;

	protected Map<Long, List<CityInfo>> mCityMaps;

	private CityAdapter mAdapter;

	private CityInfo mCurrentProvince;

	private static final String STATE_CURRENT_PROVINCE = "STATE_CURRENT_PROVINCE";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCurrentProvince != null) {
			outState.putString(STATE_CURRENT_PROVINCE, JsonUtils.obj2String(mCurrentProvince));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before anything else runs, so a city result that arrives after recreation still
		// finds its province.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CURRENT_PROVINCE)) {
			mCurrentProvince = JsonUtils.string2Obj(savedInstanceState.getString(STATE_CURRENT_PROVINCE), new TypeToken<CityInfo>() {
			});
		}
		setContentView(R.layout.activity_list);

		findViewById(R.id.ChoiseRoot).setVisibility(View.GONE);

		if (getIntent().hasExtra(PARAM_TITLE))
			setPageTitle(getIntent().getStringExtra(PARAM_TITLE));
		else
			setPageTitle(R.string.province);

		mListView = (ListView) findViewById(R.id.list_view);
		mListView.setOnItemClickListener(this);

		loadJsonData();

		// The "全部" entry with id 0 is added only in province-only mode with PARAM_ADD_ALL_SECLTION
		// also true. Clicking it returns id 0 the same way as any province.
		if (getIntent().hasExtra(PARAM_JUST_PROVINCE)
				&& getIntent().getBooleanExtra(PARAM_JUST_PROVINCE, false)
				&& getIntent().hasExtra(PARAM_ADD_ALL_SECLTION)
				&& getIntent().getBooleanExtra(PARAM_ADD_ALL_SECLTION, false)
		) {
			CityInfo item = new CityInfo();
			item.id = 0L;
			item.name = "全部";
			mProvinceList.add(0, item);
		}

		mAdapter = new CityAdapter(this, mProvinceList);

		View v = new View(this);
		v.setMinimumHeight(IMApplication.TITLE_HEIGH);
		v.setMinimumWidth(IMApplication.TITLE_HEIGH);
		mListView.addHeaderView(v, null, false);

		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void setPageTitle(String title) {
		TitleView view = (TitleView) findViewById(R.id.TitleView);
		view.setTitle(title, null);
	}

	@Override
	protected void setPageTitle(int id) {
		TitleView view = (TitleView) findViewById(R.id.TitleView);
		view.setTitle(id, null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// id, not position, indexes the adapter, because the header spacer takes position 0.
		CityInfo item = mAdapter.getItem((int) id);
		if (item != null) {
			mCurrentProvince = item;
			if (getIntent().hasExtra(PARAM_JUST_PROVINCE) && getIntent().getBooleanExtra(PARAM_JUST_PROVINCE, false)) {

				Intent intent = new Intent();
				intent.putExtra(RESULT_DATA, JsonUtils.obj2String(item));
				setResult(RESULT_OK, intent);
				finish();

			} else {
				// A province whose id has no entry in the city map gets no response to the click.
				if (mCityMaps != null) {
					List<CityInfo> currentCity = mCityMaps.get(item.id);
					if (currentCity != null)
						enterProvinceCityListActivity(currentCity, item.name);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case REQUEST_CODE:

				if (data != null) {
					String cityInfoJson = data.getStringExtra("cityInfoJson");

					if (!TextUtils.isEmpty(cityInfoJson)) {
						String provinceJson = "";

						if (mCurrentProvince != null) {
							provinceJson = JsonUtils.obj2String(mCurrentProvince);
						}

						// The result nests two JSON strings: province and city are each serialized
						// first, then the map is serialized again, so the receiver must decode the
						// values a second time. When mCurrentProvince is null the province value
						// is an empty string.
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("province", provinceJson);
						map.put("city", cityInfoJson);

						String json = JsonUtils.obj2String(map);

						Intent intent = new Intent();
						intent.putExtra("areaJson", json);
						setResult(RESULT_OK, intent);
						finish();
					}

				}
				break;
			}
		}
	}

	/**
	 * Missing or unparsable asset data falls back to an empty list and an empty map, so onCreate's
	 * insert at index 0 and the city lookup never meet null.
	 */
	private void loadJsonData() {

		String provinceJson = FileUtils.readAssetsFile("province.json", this);

		mProvinceList = JsonUtils.string2Obj(provinceJson, new TypeToken<List<CityInfo>>() {
		});

		mProvinceList = mProvinceList == null ? new ArrayList<CityInfo>() : mProvinceList;

		String cityJson = FileUtils.readAssetsFile("city.json", this);

		mCityMaps = JsonUtils.string2Obj(cityJson, new TypeToken<Map<Long, List<CityInfo>>>() {
		});

		mCityMaps = mCityMaps == null ? new HashMap<Long, List<CityInfo>>() : mCityMaps;
	}

	private void enterProvinceCityListActivity(List<CityInfo> cityInfo, String title) {

		Intent intent = new Intent();

		intent.setClass(this, ProvinceCityListActivity.class);

		if (cityInfo != null) {
			String cityListJson = JsonUtils.obj2String(cityInfo);
			intent.putExtra(ProvinceCityListActivity.KEY_PROVINCE_CITY_LIST_JSON, cityListJson);
		}

		intent.putExtra("title", title);

		// REQUEST_CODE lets onActivityResult recognise this child's result, which carries the
		// chosen city under "cityInfoJson".
		startActivityForResult(intent, REQUEST_CODE);

	}

}
