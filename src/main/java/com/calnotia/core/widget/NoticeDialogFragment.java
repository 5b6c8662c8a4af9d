/*
 * Shows an alert dialog whose body is a padded TextView holding the text resource, with a title
 * and one negative button that only closes it. The constructors store resource ids in fields, and
 * onCreateDialog reads them when the dialog is built. Title and button ids of zero or below fall
 * back to the built-in default strings.
 */
package com.calnotia.core.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.calnotia.core.R;

public class NoticeDialogFragment extends DialogFragment {

    private int mTitleId;
    private int mTextId;
    private int mBtnTextId;

    /**
     * Stores all three ids; any of them may be 0 to get the default title or button text.
     */
    public NoticeDialogFragment(int titleId ,int textId, int btnTextId) {
        this.mTitleId = titleId;
        this.mTextId = textId;
        this.mBtnTextId = btnTextId;
    }

    /**
     * Only the body text is set, so the title and button ids stay 0 and both defaults are used.
     */
    public NoticeDialogFragment(int textId) {
        this.mTextId = textId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        TextView textView = new TextView(getActivity());
        int spaceSize = getResources().getDimensionPixelSize(R.dimen.space_10_dp);
        textView.setPadding(spaceSize, spaceSize, spaceSize, spaceSize);
        textView.setText(this.mTextId);


        builder.setView(textView);

        String title = "提示";
        if(this.mTitleId > 0) {
            title = getResources().getString(this.mTitleId);
        }
        builder.setTitle(title);

        String btnText = "取消";
        if(mBtnTextId > 0) {
            btnText =getResources().getString(this.mBtnTextId);
        }

        // With a null listener the button does nothing beyond the dialog's own dismissal.
        builder.setNegativeButton(btnText,null);


        // Create the AlertDialog object and return it
        return builder.create();
    }


}
