/*
 * Base screen for city lists. It supplies an adapter that shows each CityInfo as one line holding
 * its name.
 */
package com.calnotia.core.activity;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calnotia.core.R;
import com.calnotia.core.db.model.CityInfo;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.List;

public class BaseCityListActivity extends BaseActivity {

    public static final String KEY_CITY_INFO_JSON = "cityInfoJson";

    protected class CityAdapter extends AbstractAdapter<CityInfo> {

        public CityAdapter(Context c, List<CityInfo> contentList) {
            super(c, contentList);
        }

        @Override
        public View createView(int position, View convertView, LayoutInflater inflater) {

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                final TextView v = new TextView(context);
                final int paddding = context.getResources().getDimensionPixelSize(R.dimen.space_10_dp);
                v.setPadding(paddding, paddding, paddding, paddding);
                v.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                v.setEllipsize(TextUtils.TruncateAt.END);
                convertView = v;
                holder.textView = v;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // 要显示的文本
            holder.textView.setText(getText(position));
            return convertView;
        }

        public String getText(int position) {
            // A null item shows as an empty string instead of failing on cityInfo.name.
            CityInfo cityInfo = (CityInfo) getItem(position);
            return cityInfo == null ? "" : cityInfo.name;
        }

        /**
         * Holds the row's TextView, which is the row view itself.
         */
        private class ViewHolder {

            TextView textView;
        }
    }
}
