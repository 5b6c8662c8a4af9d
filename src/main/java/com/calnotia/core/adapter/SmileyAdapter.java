/*
 * Grid adapter for one page of smiley names, where each cell is a bare ImageView created in code
 * and the last cell shows the delete drawable instead of a looked-up image.
 */
package com.calnotia.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.calnotia.core.R;
import com.evvilio.common.utils.ResourceUtils;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.List;

public class SmileyAdapter extends AbstractAdapter<String> {
	private Context mCtx;
	public SmileyAdapter(Context context, List<String> data) {
		super(context, data);
		this.mCtx = context;
	}

	@Override
	public View createView(int position, View convertView, LayoutInflater inflater) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			ImageView imgView = new ImageView(mCtx);
			holder.imgView = imgView;
			convertView = imgView;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		bindItemView(position, holder);
		return convertView;
	}

	private void bindItemView(int position, ViewHolder holder) {
		// The final position is the delete key, for which SmileyPagerAdapter appends an empty
		// name, so that name is never resolved; other names become drawable ids through
		// ResourceUtils.
		int size = data == null ? 0 : data.size();
		if (position == size - 1) {
			holder.imgView.setImageResource(R.drawable.selector_btn_chat_smiley_del);
		} else {
			String name = getItem(position);
			holder.imgView.setImageResource(ResourceUtils.getImgResourceId(name, mCtx));
		}
	}

	private class ViewHolder {
		ImageView imgView;
	}
}
