/*
 * Lets the user enter an email address and request a verification mail for it, starting from an
 * address passed in the launching intent. The title-bar confirm button and the send button both
 * call one request method, which sends the address with flag 0 or 1. When the server reports
 * success, the address is stored in secure preferences and returned to the caller. The next time
 * the screen opens with that same address, the send button shows its already-sent label.
 */
package com.calnotia.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonMailVerify;
import com.calnotia.core.model.JsonResponse;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;

public class EmailVerifyActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * One key names both the intent extra read by getEmail and the secure-preference entry written
	 * by saveEmailAddress and read by getEmailAddress.
	 */
	public static final String KEY_EMAIL = "email_address";

	private TextView mBtnSend;
	private EditText mEtEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_verify);
		setPageTitle(R.string.email);
		setRightButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateUserAction("确认");
				sendRequestVerifyMail(false);
			}
		}, R.string.confirm);
		findViews();
		// Null when the intent lacks the extra; the text field then keeps its layout default.
		String email = getEmail();
		if (!TextUtils.isEmpty(email)) {
			mEtEmail.setText(email);
		}

		// The label shows whether this address was the last one the server accepted; a missing
		// extra (null) never matches.
		String emailAddress = getEmailAddress();
		if (email != null && email.equals(emailAddress)) {
			mBtnSend.setText(R.string.sended_email_verify);
		} else {
			mBtnSend.setText(R.string.send_email_verify);
		}
	}

	private void findViews() {
		mEtEmail = (EditText) findViewById(R.id.et_email);
		mBtnSend = (TextView) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_send:
			updateUserAction("发送验证邮件");
			// Sends with flag 1. The screen closes with its result only once the server accepts.
			sendRequestVerifyMail(true);
			break;
		}
	}

	private void sendRequestVerifyMail(boolean isSend) {
		if (!NetUtils.isNetworkWell(this)) {
			ToastUtil.show(this, R.string.net_error);
			return;
		}
		final String email = mEtEmail.getText().toString();
		if (TextUtils.isEmpty(email)) {
			ToastUtil.show(this, "邮件地址不能为空!");
			return;
		}
		// true maps to 1L and false to 0L; the address is read from the field at click time, not
		// from the intent.
		JsonMailVerify json = new JsonMailVerify(email, isSend ? 1L : 0L);
		json.sendRequest(new IMJsonHttpHandler() {
			@Override
			public void onSuccess(String json) {
				// Any server msg is toasted even on failure; only a successful response saves the
				// address, returns it under "email" and closes the screen.
				JsonResponse<Object> resp = JsonUtils.string2Obj(json,
						new TypeToken<JsonResponse<Object>>() {
						});
				if (resp != null) {
					if (!TextUtils.isEmpty(resp.msg)) {
						ToastUtil.show(EmailVerifyActivity.this, resp.msg);
					}
					if (resp.isSuccessed()) {
						EmailVerifyActivity.saveEmailAddress(email);
						Intent i = new Intent();
						i.putExtra("email", email);
						setResult(RESULT_OK, i);
						finish();
					}
				}
			}

		});
	}

	private String getEmail() {
		Intent intent = getIntent();
		// The empty string comes back only when there is no intent at all; an intent without the
		// extra yields null.
		return intent != null ? intent.getStringExtra(KEY_EMAIL) : "";
	}

	public static void saveEmailAddress(String value) {
		IMApplication.getSecurePreferences(IMApplication.getContext())
				.put(KEY_EMAIL, value);
	}

	public static String getEmailAddress() {
		return IMApplication.getSecurePreferences(IMApplication.getContext())
				.getString(KEY_EMAIL);
	}
}
