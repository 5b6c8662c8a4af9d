/*
 * Base for single-text spinner rows: subclasses supply each row's text and the selected index,
 * while this class inflates, recycles and colours the rows.
 */
package com.calnotia.core.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calnotia.core.R;
import com.evvilio.common.widget.AbstractAdapter;

import java.util.List;

public abstract class SpinnerAdapter<T> extends AbstractAdapter<T> {
	/**
	 * Zero, the default from the two-argument constructor, leaves the row's own minimum width.
	 */
	private int mMinWidth;

	public SpinnerAdapter(Context context, List<T> data) {
		super(context, data);
	}

	public SpinnerAdapter(Context context, List<T> data, int minWidth) {
		super(context, data);
		this.mMinWidth = minWidth;
	}

	@Override
	public View createView(int position, View convertView, LayoutInflater inflater) {
		ViewHolder holder = null;
		if (convertView == null) {
			// The minimum width is applied only when a row is first inflated, since recycled rows
			// already carry it.
			convertView = mInflater.inflate(R.layout.item_spinner, null);
			// 设置 item 最小宽度
			if (mMinWidth > 0) {
				convertView.setMinimumWidth(mMinWidth);
			}
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.viewItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textView.setText(getText(position));
		// Both colours are set on every bind because rows are recycled; with getSelectable false
		// or a negative index no row turns blue.
		if ((this.getSelectable()) && (position == getSelectedItemIndex())) {
			// 设置不同颜色，便于识别
			holder.textView.setTextColor(Color.BLUE);
		} else {
			holder.textView.setTextColor(Color.BLACK);
		}
		return convertView;
	}

	private class ViewHolder {
		TextView textView;
	}

	public abstract String getText(int position);

	/**
	 * 索引从0开始，负数表示无法选中
	 */
	public abstract int getSelectedItemIndex();

	/**
	 * 是否区分当前选中项，便于识别
	 */
	public boolean getSelectable() {
		return false;
	}
}
