/*
 * Tag editor for choosing resources, filling in BaseEditTagActivity's hooks. The starting tags
 * come from the space-separated "default" extra, and the offered tags come from the "json" extra
 * parsed as a JSON list. commit joins the chosen tag texts with spaces, returns them as the "tags"
 * result extra with RESULT_OK, and finishes.
 */
package com.calnotia.core.activity.user;

import android.content.Intent;
import android.text.TextUtils;

import com.calnotia.core.R;
import com.calnotia.core.activity.BaseEditTagActivity;
import com.evvilio.common.utils.JsonUtils;

import java.util.Arrays;
import java.util.List;

/**
 * 搜什么资源？
 * 
 */
public class UserFindResourcesActivity extends BaseEditTagActivity {

	public static final String KEY_DEFAULT = "default";
	public static final String KEY_JSON = "json";

	@Override
	protected String getPageTitleId() {
		return getString(R.string.user_find_res);
	}

	@Override
	protected List<String> getDefaultTagList() {
		// Null when the extra is missing or empty; "a b" gives [a, b] as a fixed-size list from
		// Arrays.asList.
		List<String> list = null;
		String value = getDefaultValue();
		if (!TextUtils.isEmpty(value)) {
			String[] arr = value.split(" ");
			list = Arrays.asList(arr);
		}
		return list;
	};

	@Override
	protected List<String> getTagList() {
		String json = getTagListValue();
		// The list comes straight from JsonUtils.string2List on the "json" extra, which is null
		// when that extra is absent.
		return JsonUtils.string2List(json);
	}

	@Override
	protected void commit(AddGridAdapter adapter) {
		if (adapter == null) {
			return;
		}
		int count = adapter.getCount();
		String tags = "";
		// Starts at index 1, so the adapter's first item is never included; e.g. items [x, A, B]
		// give "A B".
		for (int i = 1; i < count; i++) {
			Tag tag = adapter.getItem(i);
			if (tag != null) {
				tags += tag.text + (i == count - 1 ? "" : " ");
			}
		}
		Intent intent = new Intent();
		intent.putExtra("tags", tags);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected int getTextAddId() {
		return R.string.user_find_resources;
	}

	@Override
	protected int getTextDefaultId() {
		return R.string.user_interested_resources;
	}

	@Override
	protected int getDefautSelectSize() {
		return 4;
	}

	private String getDefaultValue() {
		String value = null;
		Intent intent = getIntent();
		if (intent != null) {
			value = intent.getStringExtra(KEY_DEFAULT);
		}
		return value;
	}

	private String getTagListValue() {
		String key = null;
		Intent intent = getIntent();
		if (intent != null) {
			key = intent.getStringExtra(KEY_JSON);
		}
		return key;
	}

}
