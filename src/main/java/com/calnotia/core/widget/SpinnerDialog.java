/*
 * Builds and shows a borderless dialog from resource ids: a title and message shown only for ids
 * above 0, an optional spinner filled from a string-array resource, and two buttons. Either button
 * reports the selected spinner string, or null without a spinner, to the listener and then
 * dismisses. getSpinnerString relies on the spinner field that buildDialog assigns, so buttons
 * only work after buildDialog.
 */
package com.calnotia.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnotia.core.R;

public class SpinnerDialog {

	private int mBtnCancelTextId;

	private int mTitleId;

	private int mTextId;

	private int mBtnConfirmTextId;

	private IConfirmDialogCliclLisenter mLisenter;

	/**
	 * -1 means no spinner; any other value is treated as a string-array resource id.
	 */
	int spinnerArrayId = -1;
	private int msg;
	private int title;

	public SpinnerDialog(Context context, int titleId, int textId, int btnCancelTextId, int btnConfirmTextId,int spinnerArrayId) {
		super();
		this.context = context;
		mTitleId = titleId;
		mTextId = textId;
		mBtnConfirmTextId = btnConfirmTextId;
		mBtnCancelTextId = btnCancelTextId;
		this.spinnerArrayId = spinnerArrayId;
	}

	Context context;

	Context getContext() {
		return context;
	}

	Resources getResources() {
		return getContext().getResources();
	}

	public void buildDialog() {
		final Dialog dialog = new Dialog(getContext(), R.style.dialog_no_border);
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_confirm, null, false);

		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		// An id of 0 or less hides the title instead of setting text.
		if (mTitleId > 0) {
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(mTitleId);
		} else {
			tvTitle.setVisibility(View.GONE);
		}

		// The divider under the content follows the message's visibility.
		View divider = view.findViewById(R.id.v_content_bottom);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
		if (mTextId > 0) {
			tvContent.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
			tvContent.setText(mTextId);
		} else {
			tvContent.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}

		if (spinnerArrayId != -1) {
			spinner = (Spinner) view.findViewById(R.id.tv_spinner);
			spinner.setVisibility(View.VISIBLE);
			// The items come from the same array resource that getSpinnerString indexes, so the
			// selected position maps to the matching string.
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(view.getContext(), spinnerArrayId, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
		
		Button tvLeft = (Button) view.findViewById(R.id.tv_left);
		Button tvRight = (Button) view.findViewById(R.id.tv_right);

		// Both button ids must be valid string resources; TextView.setText(int) throws
		// Resources.NotFoundException otherwise.
		tvLeft.setText(mBtnCancelTextId);
		tvLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is optional; the dialog closes whether or not one is set.
				if (mLisenter != null)
					mLisenter.onCancel(getSpinnerString());
				dialog.dismiss();
			}
		});

		tvRight.setText(mBtnConfirmTextId);
		tvRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLisenter != null)
					mLisenter.onConfirm(getSpinnerString());
				dialog.dismiss();
			}
		});
		
		

		dialog.setContentView(view);
		dialog.show();
	}

	Spinner spinner;

	String getSpinnerString() {
		// Reloads the string array and indexes it with the spinner's selected position; returns
		// null when no spinner array was given.
		return spinnerArrayId == -1 ? null : getResources().getStringArray(spinnerArrayId)[spinner.getSelectedItemPosition()];
	}

	public void setIConfirmDialogCliclLisenter(IConfirmDialogCliclLisenter lisenter) {
		mLisenter = lisenter;
	}

	/**
	 * Both callbacks receive the selected string, or null when the dialog has no spinner.
	 */
	public interface IConfirmDialogCliclLisenter {
		void onConfirm(String selectedIdx);

		void onCancel(String selectedIdx);
	}

}
