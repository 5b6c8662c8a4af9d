/*
 * Builds a borderless notice dialog with an optional title, content text and a single button, each
 * filled from a resource id passed to the constructor. An id of zero or below hides that view.
 * Clicking the button calls the registered listener, if there is one, and then dismisses the
 * dialog. Once the activity is created, the window is widened to 80% of the screen width.
 */
package com.evvilio.common.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.evvilio.common.R;

@SuppressLint("ValidFragment")
public class NoticeDialog extends DialogFragment {
	private int mTitleId;
	private int mContentId;
	private int mBtnTextId;
	private int mBtnBackgroundId;

	public NoticeDialog(int titleId, int contentId, int btnTextId,
			int btnBackgroundId) {
		mTitleId = titleId;
		mContentId = contentId;
		mBtnTextId = btnTextId;
		mBtnBackgroundId = btnBackgroundId;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateDialog, so getDialog() already returns the window. For example,
		// a 1080 px wide screen gives 864 px, and the cast drops any fraction.
		int w = (int) (getScreenWidth(getActivity()) * 0.8);
		getDialog().getWindow().setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.dialog_no_border);
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_notice, null, false);

		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		// A value of 0 or below means no text was supplied, so GONE collapses the view and it
		// takes up no space.
		if (mTitleId > 0) {
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(mTitleId);
		} else {
			tvTitle.setVisibility(View.GONE);
		}

		TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
		if (mContentId > 0) {
			tvContent.setVisibility(View.VISIBLE);
			tvContent.setText(mContentId);
		} else {
			tvContent.setVisibility(View.GONE);
		}

		Button btn = (Button) view.findViewById(R.id.btn);
		if (mBtnTextId > 0) {
			btn.setVisibility(View.VISIBLE);
			btn.setText(mBtnTextId);
		} else {
			btn.setVisibility(View.GONE);
		}

		// The layout's own background is kept unless a positive id is given.
		if (mBtnBackgroundId > 0) {
			btn.setBackgroundResource(mBtnBackgroundId);
		}

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener runs before dismiss(). With no listener set, the click only closes
				// the dialog.
				if (mLisenter != null) {
					mLisenter.onClick();
				}
				NoticeDialog.this.dismiss();
			}
		});

		dialog.setContentView(view);
		return dialog;
	}

	protected int getScreenWidth(Context ctx) {
		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		// Returns the default display's width in pixels, which is the base for the dialog width.
		return wm.getDefaultDisplay().getWidth();
	}

	private IButtonCliclLisenter mLisenter;

	public void setIButtonCliclLisenter(IButtonCliclLisenter lisenter) {
		mLisenter = lisenter;
	}

	public interface IButtonCliclLisenter {
		public void onClick();
	}

}
