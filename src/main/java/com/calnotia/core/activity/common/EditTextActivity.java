/*
 * Edits one text and returns it to the caller. The title, hint, starting text and limit come from
 * intent extras, and a counter shows how many characters remain. The confirm button finishes with
 * the text under PARAM_CONTENT and RESULT_OK. Typing past the limit is allowed; the limit is
 * checked only on confirm.
 */
package com.calnotia.core.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.evvilio.common.utils.ToastUtil;

public class EditTextActivity extends BaseActivity {

    public static final String PARAM_TITLE = "PARAM_TITLE";
    public static final String PARAM_MAXLENGHT = "PARAM_MAXLENGHT";
    public static final String PARAM_CONTENT = "PARAM_CONTENT";
    public static final String PARAM_HINT = "PARAM_HINT";
    /**
     * Limit used when PARAM_MAXLENGHT is absent.
     */
    int maxLength = 200;
    EditText etContent;
    TextView MaxLengthView;
    TextView HintTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edittext);
        if (getIntent().hasExtra(PARAM_TITLE)) {
            setPageTitle(getIntent().getStringExtra(PARAM_TITLE));
        }
        etContent = (EditText) findViewById(R.id.Content);
        MaxLengthView = (TextView) findViewById(R.id.MaxLength);

        HintTextView = (TextView) findViewById(R.id.HintText);
        if (getIntent().hasExtra(PARAM_HINT)) {
            HintTextView.setText(getIntent().getStringExtra(PARAM_HINT));
        }
        if (getIntent().hasExtra(PARAM_MAXLENGHT)) {
            maxLength = getIntent().getIntExtra(PARAM_MAXLENGHT, 200);
        }
        MaxLengthView.setText("" + maxLength);

        if (getIntent().hasExtra(PARAM_CONTENT)) {
            etContent.setText(getIntent().getStringExtra(PARAM_CONTENT));
        }

        // The remaining count includes preloaded text, e.g. a limit of 200 with 50 characters
        // preset shows 150.
        MaxLengthView.setText(String.valueOf(maxLength - etContent.getText().length()));
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Goes negative once the text exceeds the limit, e.g. 203 characters against 200
                // shows -3.
                MaxLengthView.setText(String.valueOf(maxLength - s.length()));
            }
        });

        setRightButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Over the limit the user gets a toast and the activity stays open; otherwise the
                // text, even if empty, is returned.
                if (maxLength-etContent.getText().length() < 0) {
                    ToastUtil.show(v.getContext(), "字数不能超过" + maxLength);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(PARAM_CONTENT, etContent.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }, R.string.confirm);

    }
}
