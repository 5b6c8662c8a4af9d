/*
 * Wraps an inflated layout that holds a text input and a label showing how many characters remain.
 * On construction, the input is styled. When a maximum length is known at that point, a watcher
 * sets the label to the maximum minus the current length after each edit. setMaxLength installs a
 * new length filter and refreshes the label at once. The other methods pass text and hints to the
 * input and ignore calls when it is absent.
 */
package com.calnotia.core.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnotia.core.R;
import com.evvilio.common.utils.ViewUtils;

public class EditText extends LinearLayout {

    private android.widget.EditText mEditText;
    private TextView mTextView;
    private int mMaxLength;

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addViews(context);
    }

    private void addViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Because the layout is attached to this view, the lookups below search this container's
        // own children.
        View view = inflater.inflate(R.layout.layout_edit, EditText.this, true);
        mEditText = (android.widget.EditText) view.findViewById(R.id.et_input);
        mEditText.setTextColor(getResources().getColor(R.color.text_grey));
        mEditText.setHintTextColor(getResources().getColor(R.color.text_grey3));
        mEditText.setGravity(Gravity.TOP | Gravity.RIGHT);
        // mMaxLength has not been assigned yet at this point, so the limit comes from
        // ViewUtils.getMaxLength for the inflated input.
        mMaxLength = mMaxLength > 0 ? mMaxLength : ViewUtils.getMaxLength(mEditText);
        if (mMaxLength > 0) {
            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = s.toString();
                    // With a limit of 50, the text "hello" shows 45; empty text leaves the label
                    // as it was.
                    if (!TextUtils.isEmpty(text)) {
                        int length = text.length();
                        mTextView.setText(mMaxLength - length + "");
                    }
                }
            });
        }
        // This is assigned after the watcher is registered, but the watcher reads it only on later
        // edits, by which time it is set.
        mTextView = (TextView) view.findViewById(R.id.tv_count);
    }

    public void setMaxLength(int length) {
        this.mMaxLength = length;
        mEditText.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(length)});
        // The count uses the trimmed value, so a limit of 20 with " ab " shows 18.
        mTextView.setText((mMaxLength - getEditValue().length()) + "");
    }

    public android.widget.EditText getEditText() {
        return mEditText;
    }

    public String getEditValue() {
        return mEditText == null ? "" : mEditText.getText().toString().trim();
    }

    public void setHint(int hintId) {
        if (mEditText != null) {
            mEditText.setHint(hintId);
        }
    }

    public void setText(int text) {
        if (mEditText != null) {
            mEditText.setText(text);
        }
    }

    public void setText(String text) {
        if (mEditText != null) {
            mEditText.setText(text);
        }
    }

    public void setHint(String hintId) {
        if (mEditText != null) {
            mEditText.setHint(hintId);
        }
    }
}
