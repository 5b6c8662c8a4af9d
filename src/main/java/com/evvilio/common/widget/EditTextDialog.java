/*
 * Shows a borderless dialog with a title, a tip line and a text field, and reports the field's
 * trimmed text to an optional listener from either button. As in the confirmation dialog,
 * onCreateDialog builds the view from a custom layout and hides the title or tip when its id is
 * not positive. onActivityCreated later sets the window to 80% of the screen width, with height
 * following the content. Each button calls the listener before dismissing, so the entered text is
 * read while the view still exists.
 */
package com.evvilio.common.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evvilio.common.R;

@SuppressLint("ValidFragment")
public class EditTextDialog extends DialogFragment
{
	private int mTitleId;
	private int mTipId;
	private int mBtnConfirmTextId;
	private int mBtnCancelTextId;
	private IConfirmDialogCliclLisenter mLisenter;

	public EditTextDialog(int titleId, int tipId, int btnCancelTextId,
			int btnConfirmTextId)
	{
		super();
		this.mTitleId = titleId;
		this.mTipId = tipId;
		this.mBtnConfirmTextId = btnConfirmTextId;
		this.mBtnCancelTextId = btnCancelTextId;
	}

	@Override
	public void onActivityCreated(Bundle arg0)
	{
		super.onActivityCreated(arg0);
		// For example, a 720-pixel-wide screen gives a 576-pixel dialog; the int cast drops
		// fractional pixels.
		int width = (int) (getScreenWidth(getActivity()) * 0.8);
		getDialog().getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity(), R.style.dialog_no_border);

		View view = android.view.LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_edit, null, false);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		if (mTitleId > 0)
		{
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(mTitleId);
		}
		else
		{
			tvTitle.setVisibility(View.GONE);
		}
		TextView tvTip = (TextView) view.findViewById(R.id.tv_tip);
		if (mTipId > 0)
		{
			tvTip.setVisibility(View.VISIBLE);
			tvTip.setText(mTipId);
		}
		else
		{
			tvTip.setVisibility(View.GONE);
		}

		// Final so both click handlers can read the field when clicked, not when built.
		final EditText etText = (EditText) view.findViewById(R.id.et_text);
		Button tvLeft = (Button) view.findViewById(R.id.tv_left);
		// Button texts are set unconditionally, so both ids must name existing string resources.
		tvLeft.setText(mBtnCancelTextId);
		tvLeft.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (mLisenter != null)
				{
					// Cancel also receives the trimmed text; input made only of spaces arrives as
					// an empty string.
					mLisenter.onCancel(etText.getText().toString().trim());
				}
				dismiss();
			}
		});
		Button tvRight = (Button) view.findViewById(R.id.tv_right);
		tvRight.setText(mBtnConfirmTextId);
		tvRight.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (mLisenter != null)
				{
					mLisenter.onConfirm(etText.getText().toString().trim());
				}
				dismiss();
			}
		});

		dialog.setContentView(view);
		return dialog;
	}

	protected int getScreenWidth(Context ctx)
	{
		WindowManager windowManager = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		return windowManager.getDefaultDisplay().getWidth();
	}

	public void setIConfirmDialogCliclLisenter(IConfirmDialogCliclLisenter lisenter)
	{
		mLisenter = lisenter;
	}

	private class LayoutInflater
	{
	}

	public interface IConfirmDialogCliclLisenter
	{
		void onConfirm(String text);

		void onCancel(String content);
	}
}
