/*
 * Shows a list of cities handed in as JSON and returns the one the user picks. getCityList parses
 * the KEY_PROVINCE_CITY_LIST_JSON extra, and the resulting list feeds CityAdapter. A click
 * serializes the chosen city back to JSON under the "cityInfoJson" extra with RESULT_OK, which
 * ProvinceListActivity reads in its onActivityResult.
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
import com.evvilio.common.utils.JsonUtils;

import java.util.List;

public class ProvinceCityListActivity extends BaseCityListActivity implements OnItemClickListener {
	public static final String KEY_PROVINCE_CITY_LIST_JSON = "provinceCityListJson";
	protected List<CityInfo> mProvinceCityList;
	private CityAdapter mAdapter;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		findViewById(R.id.ChoiseRoot).setVisibility(View.GONE);

		setPageTitle(R.string.city);

		mProvinceCityList = getCityList();

		mListView = (ListView) findViewById(R.id.list_view);
		mListView.setOnItemClickListener(this);

		mAdapter = new CityAdapter(this, mProvinceCityList);

		// A blank header spacer, at least TITLE_HEIGH tall and not selectable, sits above the
		// rows. It makes each list position one greater than the matching adapter position.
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
		// The row id is used instead of position, because position counts the header spacer as row
		// 0.
		CityInfo cityInfo = mAdapter.getItem((int)id);
		if (cityInfo != null) {
			Intent intent = new Intent();
			String cityInfoJson = JsonUtils.obj2String(cityInfo);
			intent.putExtra("cityInfoJson", cityInfoJson);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private List<CityInfo> getCityList() {
		// Stays null when there is no intent or the extra is missing or empty.
		List<CityInfo> cityList = null;
		Intent intent = getIntent();
		if (intent != null) {
			String cityListJson = intent.getStringExtra(KEY_PROVINCE_CITY_LIST_JSON);
			if (!TextUtils.isEmpty(cityListJson)) {
				cityList = JsonUtils.string2Obj(cityListJson, new TypeToken<List<CityInfo>>() {
				});
			}
		}
		return cityList;
	}

}
