/*
 * ListView adapter over YXBindedAccount items that shows each account's user name and logo. Logo
 * bytes are decoded into a Bitmap on every getView call. When an account has no logo, the row
 * falls back to the layout's default icon, which is kept in the ImageView's tag from the moment
 * the row is first inflated.
 */
package com.obvifen.palm.accountslist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.palm.R;
import com.obvifen.palm.beans.YXBindedAccount;

import java.util.List;

public class AdapterAccounts extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		/**
		 * Held by reference; updateAccounts swaps it without calling notifyDataSetChanged.
		 */
		private List<YXBindedAccount> list = null;

		/**
		 * -1 means no row is selected; onViewDestroy resets it to that.
		 */
		private int selected = -1;
		

		public AdapterAccounts(Context context, List<YXBindedAccount> accounts) {
			super();
			this.context = context;
			inflater = LayoutInflater.from(context);
			list = accounts;
		}
		
		public void updateAccounts(List<YXBindedAccount> accounts){
			list = accounts;
		}
		
		public void onItemClick(final int position){
			if (position != selected) {
				selected = position;
			}
		}
		
		public void onViewDestroy(){
			selected = -1;
		}
		
		public int getCount() {
			// A null list reports zero rows, so getView is never asked for a position.
			return (list != null ? list.size() : 0);
		}

		public Object getItem(final int position) {
			return (list != null ? list.get(position) : null);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.yxpalm_layout_list_item_account, null);				
				ImageView defaultIcon = (ImageView) convertView.findViewById(R.id.yxpalm_imageview_account_icon);
				// Keeping the layout's default drawable in the tag lets a recycled row restore it
				// after an earlier account had set a bitmap.
				defaultIcon.setTag(defaultIcon.getDrawable());
			}
				
				//显示账号名
				final TextView name = (TextView) convertView.findViewById(R.id.yxpalm_textview_account_name);
				name.setText(list.get(position).getUserName());
				//显示图标
				final byte[] logoImg = list.get(position).getLogoImg();
				ImageView icon = (ImageView) convertView.findViewById(R.id.yxpalm_imageview_account_icon);
				if(logoImg != null){
					Bitmap bm = BitmapFactory.decodeByteArray(logoImg, 0, logoImg.length);
					icon.setImageBitmap(bm);
				} else {
					icon.setImageDrawable((Drawable) icon.getTag());
				}
			
			return convertView;
		}
	}
