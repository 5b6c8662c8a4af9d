/*
 * Builds the picture menu from popup_select_pic, hands its three button clicks to the caller's
 * listener, and sizes the popup to the full width and its content's height. Only cancel closes the
 * menu by itself, so after a take or pick click the menu stays open until the listener dismisses
 * it.
 */
package com.calnotia.core.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.calnotia.core.R;

/**
 * The menu for picking a picture, shown at the bottom of the screen: R.id.btn_take_photo,
 * R.id.btn_pick_photo and R.id.btn_cancel all go to the listener given; cancel also closes the
 * menu itself, as does a touch outside it.
 */
public class SelectPicPopupWindow extends PopupWindow {

	public SelectPicPopupWindow(Activity context, final View.OnClickListener itemsOnClick) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.popup_select_pic, null);
		view.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
		// The listener sees the cancel click before the menu closes; with a null listener, cancel
		// only closes the menu.
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemsOnClick != null) {
					itemsOnClick.onClick(v);
				}
				dismiss();
			}
		});
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// The background fills the popup behind the buttons in black at about half opacity (alpha
		// 0x80 of 0xFF); the popup also needs a background for outside touches to dismiss it on
		// older platforms.
		setBackgroundDrawable(new ColorDrawable(0x80000000));
	}
}
