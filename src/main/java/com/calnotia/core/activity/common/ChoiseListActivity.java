/*
 * Lets the user pick one entry from a two-level list passed in as JSON, and hands the choice back
 * to the caller as JSON. onCreate parses PARAM_DATA into top-level SecondItemInfo entries. Tapping
 * an entry that has children swaps the adapter to those children and remembers the parent in
 * mCurrentItemInfo; tapping a leaf serializes the result into RESULT_DATA and finishes. Pressing
 * back at the second level restores the top list and title instead of closing, so mCurrentItemInfo
 * also marks which level is shown.
 */
package com.calnotia.core.activity.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChoiseListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final String KEY_CITY_INFO_JSON = "cityInfoJson";
    public static final String PARAM_DATA = "PARAM_DATA";
    public static final String PARAM_JUST_PROVINCE = "province";
    public static final String PARAM_TITLE = "title";
    /**
     * Top-level entries as parsed from the intent; kept so back navigation can rebuild the first
     * level.
     */
    protected List<SecondItemInfo> mSecondItemInfos;
    private ListView mListView;

    private CityAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        if (getIntent().hasExtra(PARAM_TITLE)) {
            setPageTitle(getIntent().getStringExtra(PARAM_TITLE));
        }
        // Parsed with SecondItemInfo as the element type so each top-level entry can carry a
        // nested child list.
        mSecondItemInfos = JsonUtils.string2Obj(getIntent().getStringExtra(PARAM_DATA), new TypeToken<ArrayList<SecondItemInfo>>() {

        });
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        mAdapter = new CityAdapter<>(this, mSecondItemInfos);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Parent chosen at the first level; non-null while the second level is shown.
     */
    private SecondItemInfo mCurrentItemInfo;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ItemInfo info = (ItemInfo) mAdapter.getItem(position);
        if (info != null) {
            // A SecondItemInfo row is handled as a first-level entry; any other ItemInfo is
            // handled as a child of mCurrentItemInfo.
            if (info instanceof SecondItemInfo) {
                SecondItemInfo itemInfo = (SecondItemInfo) info;
                mCurrentItemInfo = itemInfo;
                // A parent whose child list is null or empty is itself the answer and is returned
                // as is.
                if (itemInfo.infos == null || itemInfo.infos.isEmpty()) {
                    setResultData(itemInfo);
                } else {
                    setPageTitle(itemInfo.name);
                    mAdapter = new CityAdapter<>(this, itemInfo.infos);
                    mListView.setAdapter(mAdapter);
                }

            } else {
                // A plain item with no remembered parent is wrapped so the result still has
                // SecondItemInfo shape, with an empty infos list.
                if (mCurrentItemInfo == null) {
                    SecondItemInfo sinfo = new SecondItemInfo(info);
                    setResultData(sinfo);
                } else {
                    // Replaces the parent's children with only the tapped one, so the result reads
                    // as a parent plus exactly one child; e.g. a parent with five children comes
                    // back with one.
                    mCurrentItemInfo.infos = new ArrayList<>();
                    mCurrentItemInfo.infos.add(info);
                    setResultData(mCurrentItemInfo);
                }
            }
        }
    }

    private static final int REQUEST_CODE = 1011;

    public static final String RESULT_DATA = "RESULT_DATA";

    /**
     * Serializes obj to JSON under RESULT_DATA, sets RESULT_OK and closes; every shown call passes
     * a SecondItemInfo.
     */
    void setResultData(Object obj) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_DATA, JsonUtils.obj2String(obj));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // On the second level, back returns to the first: it restores the title, rebuilds the
        // adapter from mSecondItemInfos and clears the remembered parent.
        if (mCurrentItemInfo != null) {
            if (getIntent().hasExtra(PARAM_TITLE)) {
                setPageTitle(getIntent().getStringExtra(PARAM_TITLE));
            }
            mAdapter = new CityAdapter<>(this, mSecondItemInfos);
            mListView.setAdapter(mAdapter);
            mCurrentItemInfo = null;
        } else {
            super.onBackPressed();
        }
    }

    protected class CityAdapter<T extends ItemInfo> extends AbstractAdapter {

        public CityAdapter(Context context, List<T> data) {
            super(context, data);
        }

        @Override
        public View createView(final int position, View convertView, LayoutInflater inflater) {
            ViewHolder holder;
            // Rows are built in code as a single-line TextView, ellipsized at the end and padded
            // by space_10_dp; the holder is kept in the view tag so recycled rows skip this setup.
            if (convertView == null) {
                holder = new ViewHolder();
                TextView view = new TextView(context);
                int paddding = context.getResources().getDimensionPixelSize(R.dimen.space_10_dp);
                view.setPadding(paddding, paddding, paddding, paddding);
                view.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                view.setEllipsize(TextUtils.TruncateAt.END);
                holder.textView = view;
                convertView = holder.textView;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(getText(position));
            return convertView;
        }

        public String getText(int position) {
            ItemInfo info = (ItemInfo) getItem(position);
            // A null item shows as an empty row rather than failing.
            return info == null ? "" : info.name;
        }

        private class ViewHolder {

            TextView textView;
        }

    }

    public static class ItemInfo {
        public String key;
        public String name;
    }

    public static class SecondItemInfo extends ItemInfo {

        public SecondItemInfo() {

        }

        /**
         * Copies key and name only; infos keeps its empty default list.
         */
        public SecondItemInfo(ItemInfo info) {
            super.key = info.key;
            super.name = info.name;
        }

        public List<ItemInfo> infos = new ArrayList<>();

    }
}
