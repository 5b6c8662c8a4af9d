/*
 * Fills in BaseEditTagActivity's hooks for editing project keyword tags: the page title and
 * add-button text, a starting list split from the space-separated "default" extra, and a list
 * parsed from the JSON "json" extra. commit joins the adapter's tags from position 1 onward with
 * single spaces and returns them in the "tags" extra with RESULT_OK before finishing.
 */
package com.calnotia.core.activity.ProjectModule;

import android.content.Intent;
import android.text.TextUtils;

import com.calnotia.core.R;
import com.calnotia.core.activity.BaseEditTagActivity;
import com.evvilio.common.utils.JsonUtils;

import java.util.Arrays;
import java.util.List;

/**
 * 编辑标签 Activity
 */
public class ProjectTagActivity extends BaseEditTagActivity {

    public static final String KEY_DEFAULT = "default";
    public static final String KEY_JSON = "json";

    @Override
    protected String getPageTitleId() {
        return getString(R.string.key_word);
    }

    @Override
    protected int getTextAddId() {
        return R.string.prj_keyword;
    }

    /**
     * Returns null when the extra is missing or empty; otherwise it splits on single spaces, so "a
     * b" yields "a", "", "b" in a fixed-size list.
     */
    @Override
    protected List<String> getDefaultTagList() {
        String d = getDefaultValue();
        if (TextUtils.isEmpty(d)) {
            return null;
        } else {
            String[] arr = d.split(" ");
            return Arrays.asList(arr);
        }
    }

    @Override
    protected List<String> getTagList() {
        String s = getTagListValue();
        List<String> list = (List<String>) JsonUtils.string2List(s);
        return list;
    }

    /**
     * Position 0 is skipped and null items are left out, e.g. items [first, "a", "b"] give "a b";
     * with one item or none the result is an empty string.
     */
    @Override
    protected void commit(AddGridAdapter adapter) {
        if (adapter != null) {
            final int C = adapter.getCount();
            String tags = "";
            if (C > 1) {
                for (int i = 1; i < C; i++) {
                    Tag t = adapter.getItem(i);
                    if (t != null) {
                        tags += t.text + (i == C - 1 ? "" : " ");
                    }
                }
            }
            Intent intent = new Intent();
            intent.putExtra("tags", tags);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private String getDefaultValue() {
        Intent intent = getIntent();
        return intent == null ? null : intent.getStringExtra(KEY_DEFAULT);
    }

    private String getTagListValue() {
        Intent intent = getIntent();
        return intent == null ? null : intent.getStringExtra(KEY_JSON);
    }
}
