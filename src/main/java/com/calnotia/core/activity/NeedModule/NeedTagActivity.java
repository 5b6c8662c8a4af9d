/*
 * Lets the user pick keyword tags for a need whose have and need types come in as one
 * space-separated intent string. The base add text gets an extra hint chosen by the need type.
 * Suggested tags are fetched for that type pair, and optionally a project, first from the local
 * cache and then from the network; each success replaces localListTag and rebuilds the grid. On
 * commit, the chosen tags are joined with spaces and returned as the "tags" result.
 */
package com.calnotia.core.activity.NeedModule;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.TextView;

import com.calnotia.core.R;
import com.calnotia.core.activity.BaseEditTagActivity;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalPost;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class NeedTagActivity extends BaseEditTagActivity {

    /**
     * Value must hold at least two whitespace-separated parts: the have type, then the need type.
     */
    public static final String KEY_NEED_TYPE = "NEED_TYPE";
    public static final String KEY_PRJECT_ID = "projectId";

    String[] mNeedType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textAdd = (TextView) findViewById(R.id.textAdd);
        // Splitting on runs of whitespace, so "A  B" gives ["A","B"]; index 0 becomes type_have
        // and index 1 type_need.
        mNeedType = getIntent().getStringExtra(KEY_NEED_TYPE).split("\\s+");
        String type = mNeedType[1];
        String str = getString(getTextAddId());
        // Six need-type strings each append their own keyword hint on a new line; any other type
        // keeps only the base text.
        if ("求加入".equals(type)) {
            str = str + "\n" + "用几个关键词，概括自己的技能和擅长领域，例如：ios，php(限5个)";
        } else if ("求交流".equals(type)) {
            str = str + "\n" + "用几个关键词，概括想要探讨和交了的内容，例如：智能家电、O2O(限5个)";
        } else if ("求搭档".equals(type)) {
            str = str + "\n" + "用几个关键词，概括想找的合伙人类型及领域，例如：产品、金融(限5个)\n";
        } else if ("求资本".equals(type)) {
            str = str + "\n" + "用几个关键词，概括项目阶段及领域，例如A轮，电商(限5个)";
        } else if ("求合作".equals(type)) {
            str = str + "\n" + "用几个关键词，概括想要合作的方式和领域，例如：媒体报道、电商(限5个)";
        } else if ("求项目".equals(type)) {
            str = str + "\n" + "用几个关键词，概括自己的投资领域，例如电商、旅游(限5个)";
        }
        textAdd.setText(str);
        JsonNormalPost post = new JsonNormalPost("need.needkeyword",
                new Pair("type_have", mNeedType[0]),
                new Pair("type_need", mNeedType[1]));
        // The project id is sent only when the caller supplied one.
        if (getIntent().hasExtra(KEY_PRJECT_ID)) {
            post.getParams().put("project_id", getIntent().getStringExtra(KEY_PRJECT_ID));
        }
        post.sendRequest(new ILocalHandler() {
            @Override
            public void onSuccessed(String json) {
                Map<String, Object> data = JsonUtils.string2Map(json);
                // The cast requires code to be a Double, as parsed JSON numbers are. A null map is
                // skipped here and on the network path.
                if (data != null && 200 == (double) data.get("code")) {
                    Object obj = MapUtils.getValue(data, "data", "tags");
                    if (obj != null && !TextUtils.isEmpty(obj.toString())) {
                        localListTag = (List<String>) obj;
                        initDefaultGridView();
                    }

                }
            }
        }, new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String json) {
                Map<String, Object> data = JsonUtils.string2Map(json);
                // Unlike the local path, a missing code is checked before the Double cast.
                if (data != null && data.get("code") != null && 200 == (double) data.get("code")) {
                    compareJson(json);
                    Object obj = MapUtils.getValue(data, "data", "tags");
                    // Any non-empty tags value is cast to a string list and replaces the tags from
                    // the intent JSON returned by getTagList.
                    if (obj != null && !TextUtils.isEmpty(obj.toString())) {
                        localListTag = (List<String>) obj;
                        initDefaultGridView();
                    }
                }
            }
        });

    }

    @Override
    protected String getPageTitleId() {
        return getString(R.string.key_word);
    }

    @Override
    protected int getTextAddId() {
        return R.string.need_keyword;
    }

    /**
     * Default tags come from the "default" extra split on single spaces, so "a b" gives [a, b].
     * Missing or empty input gives null. The list from Arrays.asList is fixed-size.
     */
    @Override
    protected List<String> getDefaultTagList() {
        String content = getDefaultValue();
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        String[] array = content.split(" ");
        List<String> list = Arrays.asList(array);
        return list;
    }


    List<String> localListTag;

    @Override
    protected List<String> getTagList() {
        // Server tags win once loaded; before that the list is parsed from the "json" intent
        // extra.
        return localListTag == null ? (List<String>) JsonUtils.string2List(getTagListValue()) : localListTag;
    }

    @Override
    protected void commit(AddGridAdapter adapter) {
        // A null adapter returns nothing and leaves the screen open.
        if (adapter != null) {
            int count = adapter.getCount();
            String result = "";
            // Position 0 is left out of the result. With count 3, items 1 and 2 are joined as "a
            // b", with no space after the last item. A count of 0 or 1 returns an empty string.
            if (count > 1) {
                for (int i = 1; i < count; i++) {
                    Tag tag = adapter.getItem(i);
                    if (tag != null) {
                        result += (tag.text + (i == count - 1 ? "" : " "));
                    }
                }
            }
            Intent data = new Intent();
            data.putExtra("tags", result);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    public final static String KEY_DEFAULT = "default";

    /**
     * Both getters return null when there is no intent or no matching extra.
     */
    private String getDefaultValue() {
        Intent intent = getIntent();
        if (intent == null) {
            return null;
        }
        String tag = intent.getStringExtra(KEY_DEFAULT);
        return tag;
    }

    public final static String KEY_JSON = "json";

    private String getTagListValue() {
        Intent intent = getIntent();
        if (intent == null) {
            return null;
        }
        String tag = intent.getStringExtra(KEY_JSON);
        return tag;
    }

}
