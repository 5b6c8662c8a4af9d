/*
 * Skill-tag editor on top of BaseEditTagActivity. It supplies titles and a size of 5, takes
 * suggested tags from a space-separated "default" extra and current tags from a JSON "json" extra.
 * On commit it returns the chosen tags, joined by spaces, in a "tags" result extra.
 */
package com.calnotia.core.activity.user;

import android.content.Intent;
import android.text.TextUtils;

import com.calnotia.core.R;
import com.calnotia.core.activity.BaseEditTagActivity;
import com.evvilio.common.utils.JsonUtils;

import java.util.Arrays;
import java.util.List;

public class UserSkillActivity extends BaseEditTagActivity {

    public static final String KEY_DEFAULT         = "default";
    public static final String KEY_JSON            = "json";

    @Override
    protected String getPageTitleId() {
        return getString(R.string.career_skill);
    }

    @Override
    protected int getTextAddId() {
        return R.string.my_work_skill;
    }

    @Override
    protected int getTextDefaultId() {
        return R.string.maybe_interesting_skills;
    }

    @Override
    protected int getDefautSelectSize() {
        // The base class decides how this limit of 5 is applied.
        return 5;
    }

    @Override
    protected List<String> getDefaultTagList() {
        String defaultValue = getDefaultValue();
        // Without a "default" extra the base class gets null instead of a list.
        if (TextUtils.isEmpty(defaultValue)) return null;

        // For example "java go sql" gives ["java", "go", "sql"]; two spaces in a row produce an
        // empty entry, and Arrays.asList returns a fixed-size list.
        String[] default_arr = defaultValue.split(" ");
        return Arrays.asList(default_arr);
    }

    @Override
    protected List<String> getTagList() {
        String json = getTagListValue();
        // The "json" extra is parsed by JsonUtils; a missing extra passes null to it.
        List<String> list = JsonUtils.string2List(json);
        return list;
    }

    @Override
    protected void commit(AddGridAdapter mAdapter) {
        if (mAdapter != null) {
            int size = mAdapter.getCount();
            String value = "";
            // Adapter position 0 is skipped and only items 1 to size-1 are joined. With items [x,
            // "a", "b"] the loop gives "a b", because the last index adds no trailing space. A
            // size of 0 or 1 returns an empty string.
            if (size > 1) {
            
                for (int i = 1; i < size; i++) {
                    Tag needTag = mAdapter.getItem(i);
                    if (needTag != null) {
                        value += needTag.text + ((i == size -1) ? "" : " ");
                    }
                }
            }
            
            // The result is set before finish so the caller receives it; a null adapter sets no
            // result and leaves the screen open.
            Intent data = new Intent();
            data.putExtra("tags", value);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /** 获取 默认tag 字符 */
    private String getDefaultValue() {
        Intent intent = getIntent();
        return (intent == null) ? null : intent.getStringExtra(KEY_DEFAULT);
    }

    /** 获取 所有 已选的 */
    private String getTagListValue() {
        Intent intent = getIntent();
        return (intent == null) ? null : intent.getStringExtra(KEY_JSON);
    }

}
