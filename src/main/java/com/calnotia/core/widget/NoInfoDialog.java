/*
 * Builds a two-button confirm dialog from the dialog_confirm layout with a fixed title, message
 * and button texts. Only the right button's action comes from the caller, through
 * setSureLinstener.
 */
package com.calnotia.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calnotia.core.R;

/**
 * Tells the user that the profile is not complete yet. "去完善" runs the sure listener (which
 * opens the profile form) and closes the dialog; "取消" only closes it.
 */
public class NoInfoDialog extends Dialog {
	private View.OnClickListener mSureLinstener;

	public NoInfoDialog(Context context) {
		super(context, R.style.dialog_no_border);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null, false);
		((TextView) view.findViewById(R.id.tv_title)).setText("完善资料");
		((TextView) view.findViewById(R.id.tv_content)).setText("您还未完善个人资料，完善资料后才能使用此功能");
		Button tvLeft = (Button) view.findViewById(R.id.tv_left);
		Button tvRight = (Button) view.findViewById(R.id.tv_right);
		tvLeft.setText(R.string.cancel);
		tvLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		tvRight.setText("去完善");
		tvRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, the right button just closes the dialog, like the left
				// one.
				if (mSureLinstener != null) {
					mSureLinstener.onClick(v);
				}
				dismiss();
			}
		});
		setContentView(view);
	}

	public void setSureLinstener(View.OnClickListener listener) {
		// Can be set after construction, because the click handler reads the field on every click.
		mSureLinstener = listener;
	}
}
