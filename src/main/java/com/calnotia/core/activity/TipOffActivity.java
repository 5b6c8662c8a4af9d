/*
 * Lets the user report another user by picking a reason from a radio group, optionally typing a
 * message, and confirming with the title bar's right button. On confirm, one request carries the
 * reported user id from the starting Intent, the checked button's label as the reason, and the
 * typed text. The response's msg is shown as a toast. Code 102 opens the re-login dialog, 200
 * closes the screen, and any other code leaves it open.
 */
package com.calnotia.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.calnotia.core.R;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonJuBao;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.ToastUtil;

import java.util.Map;

public class TipOffActivity extends BaseActivity {

    private static final String TAG = TipOffActivity.class.getSimpleName();

    private RadioGroup mRadioGroup;
    private EditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip_off);
        setPageTitle(R.string.tip_off_reason);
        setRightButton(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is recorded before the request is sent.
                updateUserAction("确认");
                sendRequestTipOff();
            }
        }, R.string.confirm);

        mRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
        mRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each reason choice is recorded as a user action with its own label; the reason
                // actually sent is read later by getReason from the checked button's text.
                switch (checkedId) {
                case R.id.rb_001:
                    updateUserAction("发布垃圾广告");
                    break;
                case R.id.rb_002:
                    updateUserAction("不实信息");
                    break;
                case R.id.rb_003:
                    updateUserAction("骚扰或人身攻击");
                    break;
                case R.id.rb_004:
                    updateUserAction("抄袭内容");
                    break;
                default:
                    break;
                }
            }
        });
        mEditText = (EditText) findViewById(R.id.edit_text);
    }
    
    private long getUserId_2() {
        Intent intent = getIntent();
        if (null != intent) {
            // Defaults to 0 when the extra or the Intent is missing.
            return intent.getLongExtra("userId", 0);
        }
        return 0;
    }

    private void sendRequestTipOff() {
        String msg = mEditText.getText().toString();
        IMJsonHttpHandler handler = new IMJsonHttpHandler() {
            @Override
            public void onSuccess(String jsonString) {
                super.onSuccess(jsonString);
                Map<String, Object> map = JsonUtils.string2Map(jsonString);
                // A response that does not parse into a map produces neither a toast nor a screen
                // change.
                if (null != map) {
                    String msg = MapUtils.getStringValue(map, "msg");
                    // The server's message, if there is one, is shown whatever the code is.
                    if (!TextUtils.isEmpty(msg)) {
                        ToastUtil.show(TipOffActivity.this, msg);
                    }

                    long code = MapUtils.getValue(map, "code");
                    if (code == 102) {
                        showReLoginDialog();
                    } else if (code == 200) {
                        TipOffActivity.this.finish();
                    }
                }
            }
        };
        new JsonJuBao(getUserId_2(), getReason(), msg).sendRequest(handler);
    }

    private String getReason() {
        // With nothing checked the id matches no RadioButton, so the reason sent is an empty
        // string.
        int id = mRadioGroup.getCheckedRadioButtonId();
        View view = findViewById(id);
        if (view instanceof RadioButton) {
            return ((RadioButton) view).getText().toString();
        }
        return "";
    }
}
