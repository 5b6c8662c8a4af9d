/*
 * Lets the user change their password by sending the old, new and confirmation fields together as
 * one JsonEditPassword request when the check image in the title bar is tapped. The reply is
 * parsed as a JSON map. Code 102 opens the re-login dialog, and any other code shows the server's
 * msg text. Code 200 with a data object also stores a returned auth value and closes the screen.
 * While the new password is being typed, a toast warns once its length reaches the field's maximum
 * length.
 */
package com.calnotia.core.activity.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonEditPassword;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.ObjectUtils;
import com.evvilio.common.utils.ToastUtil;
import com.evvilio.common.utils.ViewUtils;

import java.util.Map;

public class PasswordModifyActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_modify);
		setPageTitle(R.string.password_modify);
		// mRightEventLisenter is assigned in its field initializer, which runs during
		// construction, so it is already set when onCreate passes it here.
		setRightImage(mRightEventLisenter, R.drawable.ic_check_white);

		EditText editPwd = (EditText) findViewById(R.id.textPwdNew);
		// Read once when the screen is built; the check below skips a maxLength of 0.
		final int maxLength = ViewUtils.getMaxLength(editPwd);
		editPwd.addTextChangedListener(new TextWatcher() {
             
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
             
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
            		int after) {
            }
             
            @Override
            public void afterTextChanged(Editable s) {
            	int curlength = 0;
            	if(s != null){
            		curlength = s.length();
            	}
 
                // Fires after each edit that leaves the text at exactly maxLength. With a limit of
                // 12, typing the 12th character shows the toast, and deleting back to 11 does not.
                if(curlength == maxLength && maxLength != 0){
                	ToastUtil.show(PasswordModifyActivity.this,"密码最多只能输入12位!");
                }
            }
        });
	}
	
	private View.OnClickListener mRightEventLisenter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			commit();
		}
	};

	/**
	 * The three values are sent as typed, empty strings included; any checking of them is left to
	 * the server's reply.
	 */
	private void commit(){
		EditText editText = (EditText)findViewById(R.id.textPwdOld);
		String old_pwd = editText.getText().toString();
		
		editText = (EditText)findViewById(R.id.textPwdNew);
		String new_pwd = editText.getText().toString();
		editText = (EditText)findViewById(R.id.textPwdConfirm);
		String confirm_pwd = editText.getText().toString();
		
	    JsonEditPassword jsonRequest = new JsonEditPassword(old_pwd, new_pwd, confirm_pwd);
	    jsonRequest.sendRequest(new IMJsonHttpHandler() {
	        @Override
	        public void onSuccess(String content) {
	            super.onSuccess(content);
	            // Drops the reply if the screen is already closing, so no toast or dialog is shown
	            // for a page that is going away.
	            if(PasswordModifyActivity.this.isFinishing()) return;
	            Map<String, Object> json = JsonUtils.string2Map(content);
	            if (json != null) {
	                long returnCode = MapUtils.getValue(json, "code");
	                if (returnCode == 102) {//登陆过期
	                	showReLoginDialog();
	                } else {
	                	String tip = MapUtils.getStringValue(json, "msg");
	                	if(!TextUtils.isEmpty(tip))
	                		ToastUtil.show(PasswordModifyActivity.this, tip);
	                    if (returnCode == 200) {
	                        Map<String, Object> dataJson = ObjectUtils.obj2Map(json.get("data"));
	                        // A 200 reply without a data object shows its msg but leaves the
	                        // screen open.
	                        if (dataJson != null) {
	                            String authCode = MapUtils.getStringValue(dataJson, "auth");
	                            // An empty auth value leaves the stored auth code as it was.
	                            if (!TextUtils.isEmpty(authCode))
	                            	IMApplication.saveAuthCode(authCode);
	                            finish();
	                        }
	                    }                    
	                }
	            }
	        }
	    });
	}
}
