/*
 * Builds a titled alert dialog with an optional message and one of two button sets, chosen when
 * the dialog is created. If setSureButton supplied non-empty text, a single positive button
 * dismisses the dialog and then calls that View listener with a null view. Otherwise confirm and
 * cancel buttons from string resources call the operation listener and then dismiss. setSureButton
 * must run before the dialog is created, while both listeners are read only when a button is
 * clicked.
 */
package com.evvilio.common.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;

import com.evvilio.common.R;

@SuppressLint("ValidFragment")
public class AlertDialogFragment extends DialogFragment
{
	private IOnDialogOperationLisenter mLisenter;
	private int title;
	private int msg;
	String sureText;
	View.OnClickListener surelistener;

	public AlertDialogFragment(int title)
	{
		super();
		this.title = title;
	}

	public AlertDialogFragment(int title, int msg)
	{
		super();
		this.title = title;
		this.msg = msg;
	}

	public void setSureButton(String sure, View.OnClickListener listener)
	{
		sureText = sure;
		surelistener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		// The one-argument constructor leaves msg at 0, so no message is shown; only positive ids
		// are treated as resources.
		if (msg > 0)
		{
			builder.setMessage(msg);
		}

		if (!TextUtils.isEmpty(sureText))
		{
			builder.setPositiveButton(sureText,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							if (surelistener != null)
							{
								// A null view is passed because this click comes from a dialog
								// button, not from a View.
								surelistener.onClick(null);
							}
						}
					});
		}
		else
		{
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
							if (mLisenter != null)
							{
								mLisenter.confirm();
							}
							dialog.dismiss();
						}
					});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int whichButton)
						{
							if (mLisenter != null)
							{
								mLisenter.cancel();
							}
							dialog.dismiss();
						}
					});
		}

		return builder.create();
	}

	public void setOnDialogOperationLisenter(IOnDialogOperationLisenter lisenter)
	{
		mLisenter = lisenter;
	}

	public interface IOnDialogOperationLisenter
	{
		void confirm();

		void cancel();
	}
}
