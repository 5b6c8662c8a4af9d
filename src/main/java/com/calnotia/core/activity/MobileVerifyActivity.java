/*
 * Collects a mobile number, a verification code and a password, requests a code for the number,
 * then submits all three to verify it. The code button runs a countdown: UpdateTimerTask ticks
 * once a second on mTimer's thread and posts the remaining count to mHandler, which shows it on
 * the button and locks the button until the count reaches zero. A failed code request clears the
 * number and zeroes the count, so the button unlocks on the next tick. A verify response with code
 * 200 stores the returned auth value and finishes with RESULT_OK, passing the number back under
 * the "mobile" extra.
 */
package com.calnotia.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.IMHandler;
import com.calnotia.core.R;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonAuthCode2;
import com.calnotia.core.http.json.JsonMobileVerify;
import com.calnotia.core.model.BaseResponse;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.ObjectUtils;
import com.evvilio.common.utils.ToastUtil;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MobileVerifyActivity extends BaseActivity implements OnClickListener {
	public static final String TAG = MobileVerifyActivity.class.getSimpleName();

	public static final String KEY_MOBILE_NUMBER = "mobileNumber";

	private TextView mGetBtn;

	private UpdateTimerTask mTask;

	/**
	 * Handles messages on the main thread, where the button may be changed; msg.what carries the
	 * remaining seconds. For example, 60 shows the sent text with "(60)" and disables clicks,
	 * while any count of zero or below restores the repeat text and re-enables clicks.
	 */
	private IMHandler<MobileVerifyActivity> mHandler = new IMHandler<MobileVerifyActivity>(this) {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what > 0) {
				mGetBtn.setText(getString(R.string.verify_code_send) + "(" + msg.what + ")");
				mGetBtn.setClickable(false);
			} else {
				mGetBtn.setText(getString(R.string.verify_code_repeat_get));
				mGetBtn.setClickable(true);
			}
		}
	};

	private Timer mTimer;
	private EditText mEtMobile;
	private EditText mEtAuth;
	private EditText mEtPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);

		setPageTitle(R.string.mobile);

		setRightButton(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateUserAction(getString(R.string.confirm));

				sendRequestMobileVerify();
			}
		}, R.string.confirm);

		mGetBtn = (TextView) findViewById(R.id.btnCode);
		mGetBtn.setOnClickListener(this);

		mEtMobile = (EditText) findViewById(R.id.mobileNum);
		mEtMobile.setHint(R.string.mobile);

		mEtAuth = (EditText) findViewById(R.id.textVerifyCode);
		mEtPassword = (EditText) findViewById(R.id.textPassword);

		// One Timer serves every countdown on this screen. It must exist before the code button
		// can be clicked, and onDestroy cancels it.
		mTimer = new Timer();

		mEtMobile.setText(getMobileNumber());
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops the countdown task, so it stops posting counts to the handler
		// once the activity is going away.
		mTimer.cancel();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCode:
			updateUserAction("发送验证码");
			onClickCode();
			break;

		default:
			break;
		}
	}

	private void sendRequestMobileVerify() {
		// mobile is final because the success callback hands it back to the caller.
		final String mobile = mEtMobile.getText().toString();
		String password = mEtPassword.getText().toString();
		String authCode = mEtAuth.getText().toString();
		JsonMobileVerify request = new JsonMobileVerify(mobile, password, authCode);
		request.sendRequest(new IMJsonHttpHandler() {

			@Override
			public void onSuccess(String jsonString) {
				super.onSuccess(jsonString);
				Map<String, Object> jsonMap = JsonUtils.string2Map(jsonString);
				if (jsonMap != null) {
					String msg = MapUtils.getStringValue(jsonMap, "msg");
					if (!TextUtils.isEmpty(msg)) {
						ToastUtil.show(MobileVerifyActivity.this, msg);
					}
					
					// 102 shows the re-login dialog and 200 carries the result; any other code
					// only shows the toast and keeps the screen open.
					long code = MapUtils.getValue(jsonMap, "code");
					if (102 == code) {
						showReLoginDialog();
					}
					else if(200 == code){
						Map<String, Object> dataMap = ObjectUtils.obj2Map(jsonMap.get("data"));
						if (dataMap != null) {
							String auth = MapUtils.getStringValue(dataMap, "auth");
							IMApplication.saveAuthCode(auth);
							Intent intent = new Intent();					
							intent.putExtra("mobile", mobile);
							setResult(RESULT_OK, intent);
							finish();					
						}
					}					
				}
			}
		});

	}
	
	private void onClickCode() {
		// The task is created and scheduled once, firing at once and then every 1000 ms, because
		// an already scheduled TimerTask cannot be scheduled again; later clicks only reset its
		// counter to 60. This happens before the number is checked, so an empty number still
		// starts the countdown.
		if (mTask == null) {
			mTask = new UpdateTimerTask(60);
			mTimer.schedule(mTask, 0, 1000);
		} else {
			mTask.setTimes(60);
		}
		final String mobileNumber = mEtMobile.getText().toString();
		if (TextUtils.isEmpty(mobileNumber)) {
			ToastUtil.show(this, R.string.toast_text_mobile_num_null);
		} else {
			JsonAuthCode2 request = new JsonAuthCode2(mobileNumber);
			request.sendRequest(new IMJsonHttpHandler() {

				@Override
				public void onSuccess(String jsonString) {
					super.onSuccess(jsonString);
					BaseResponse info = JsonUtils.string2Obj(jsonString, BaseResponse.class);
					if (info != null) {
						if (info.isNeedLogin()) {
							showReLoginDialog();
						} else {
							if (!TextUtils.isEmpty(info.msg)) {
								ToastUtil.show(MobileVerifyActivity.this, info.msg);
							}
							
							// On failure the counter is set to 0, so the next tick posts 0 and
							// mHandler makes the button clickable again.
							if(!info.isSucessed()){
								mEtMobile.setText("");
								if(null != mTask){
									mTask.setTimes(0);
								}								
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Runs on the Timer thread and only posts the count to mHandler, which updates the views. It
	 * is only cancelled with mTimer at destroy: after 0 it keeps sending negative counts, and those leave the
	 * button in the clickable state.
	 */
	private class UpdateTimerTask extends TimerTask {

		private int times;

		public UpdateTimerTask(int times) {
			this.times = times;
		}

		@Override
		public void run() {
			Message msg = mHandler.obtainMessage(times);
			mHandler.sendMessage(msg);
			times--;
		}

		public void setTimes(int times) {
			this.times = times;
		}
	}

	private String getMobileNumber() {
		String mobileNumber = "";
		Intent intent = getIntent();
		if (intent != null) {
			mobileNumber = intent.getStringExtra(KEY_MOBILE_NUMBER);
		}
		return mobileNumber;
	}
}
