/*
 * Shows a borderless two-button confirmation dialog from a custom layout, with all text given as
 * string resource ids. onCreateDialog inflates the layout and hides the title, or the content
 * together with its bottom view, when its id is not positive. It wires the left button to cancel
 * and the right button to confirm, and each button notifies the optional listener and then
 * dismisses. onActivityCreated later widens the already created window to 80% of the screen width.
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
import android.widget.TextView;

import com.evvilio.common.R;

@SuppressLint("ValidFragment")
public class ConfirmDialog extends DialogFragment
{
	private int mTitleId;
	private int mTextId;
	private int mBtnConfirmTextId;
	private int mBtnCancelTextId;
	private IConfirmDialogCliclLisenter mLisenter;

	public ConfirmDialog(int titleId, int textId, int btnCancelTextId,
			int btnConfirmTextId)
	{
		super();
		this.mTitleId = titleId;
		this.mTextId = textId;
		this.mBtnConfirmTextId = btnConfirmTextId;
		this.mBtnCancelTextId = btnCancelTextId;
	}

	@Override
	public void onActivityCreated(Bundle arg0)
	{
		super.onActivityCreated(arg0);
		// The dialog was created earlier in the fragment lifecycle, so its window can be sized
		// here; a 1080-pixel-wide screen gives 864 pixels, and the height follows the content.
		int width = (int) (getScreenWidth(getActivity()) * 0.8);
		getDialog().getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity(), R.style.dialog_no_border);

		View view = android.view.LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_confirm, null, false);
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
		View bottom = (View) view.findViewById(R.id.v_content_bottom);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
		if (mTextId > 0)
		{
			tvContent.setVisibility(View.VISIBLE);
			// The spacer below the content follows the content's visibility, so no gap remains
			// when there is no text.
			bottom.setVisibility(View.VISIBLE);
			tvContent.setText(mTextId);
		}
		else
		{
			tvContent.setVisibility(View.GONE);
			bottom.setVisibility(View.GONE);
		}

		Button tvLeft = (Button) view.findViewById(R.id.tv_left);
		Button tvRight = (Button) view.findViewById(R.id.tv_right);
		// Button texts are set without a check, so both ids must name existing string resources.
		tvLeft.setText(mBtnCancelTextId);
		tvLeft.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (mLisenter != null)
				{
					mLisenter.onCancel();
				}
				dismiss();
			}
		});
		tvRight.setText(mBtnConfirmTextId);
		tvRight.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (mLisenter != null)
				{
					mLisenter.onConfirm();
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
		// Width of the default display in pixels, the basis for the 80% dialog width.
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
		void onConfirm();

		void onCancel();
	}
}
