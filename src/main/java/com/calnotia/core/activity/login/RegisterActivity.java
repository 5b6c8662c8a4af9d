/*
 * Registration screen where the user enters a mobile number, asks for a verification code and
 * submits a password to create an account. Pressing the code button starts a 60-second countdown:
 * UpdateTimerTask runs on mTimer's thread once a second and posts the remaining seconds to
 * mHandler, which relabels and enables or disables that button. The confirm button checks the
 * three fields, sends them with the invite code from the launching intent, and on success stores
 * the returned auth and user id, marks the user logged in and opens ActivityVertLogin. Back
 * navigation always goes explicitly to LoginActivity.
 */
package com.calnotia.core.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.IMHandler;
import com.calnotia.core.IMTongjiUtils;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonAuthCode;
import com.calnotia.core.http.json.JsonRegister;
import com.calnotia.core.model.BaseResponse;
import com.loopj.android.http.RequestParams;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	public static final String KEY_INVITE_CODE = "invitecode";

	/**
	 * msg.what carries the remaining seconds: 60 shows the sent text with "(60)" and keeps the
	 * button disabled, while 0 or any negative value restores the resend text and enables it.
	 */
	private IMHandler<RegisterActivity> mHandler = new IMHandler<RegisterActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what > 0) {
				mGetBtn.setText(getString(R.string.verify_code_send) + "("+ msg.what + ")");
				mGetBtn.setEnabled(false);
			} else {
				mGetBtn.setText(getString(R.string.verify_code_repeat_get));
				mGetBtn.setEnabled(true);
			}
		}
	};
	private TextView mGetBtn;
	private Timer mTimer;
	private UpdateTimerTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The stored register type is cleared whenever this screen is created, before any
		// registration request.
		IMApplication.clearRegisterType();
		setContentView(R.layout.activity_create_account);
		setPageTitle(R.string.create_account);
		setRightButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickConfirm();
			}
		}, R.string.confirm);

		mGetBtn = (TextView) findViewById(R.id.btnCode);
		mGetBtn.setOnClickListener(this);
		// One Timer per activity hosts the countdown task; onDestroy cancels it, which also stops
		// that task.
		mTimer = new Timer();
	}

	@Override
	protected void onDestroy() {
		mTimer.cancel();
		super.onDestroy();
	}
	
	/**
	 * 重写onBackPressed，返回时使用无动画效果的LoginActivity
	 */
	@Override
	public void onBackPressed() {
		// Instead of popping back, this opens LoginActivity with the no_anim flag and finishes the
		// current screen.
		Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
		intent.putExtra("no_anim", true);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCode:
			onClickCode();
			break;

		default:
			break;
		}
	}

	private void onClickCode() {
		final EditText editText = (EditText) findViewById(R.id.mobileNum);
		String number = editText.getText().toString();
		if (TextUtils.isEmpty(number)) {
			ToastUtil.show(this, R.string.toast_text_mobile_num_null);
		} else if (!NetUtils.isNetworkWell(this)) {
			ToastUtil.show(this, R.string.net_error);
		} else {
			// Only one task is ever scheduled, because a TimerTask cannot be scheduled twice;
			// later clicks reset the running countdown to 60 instead.
			if (mTask == null) {
				mTask = new UpdateTimerTask(60);
				mTimer.schedule(mTask, 0, 1000);
			}else {
				mTask.setTimes(60);
			}
			JsonAuthCode jsonAuthCode = new JsonAuthCode(number);
			jsonAuthCode.sendRequest(new IMJsonHttpHandler() {

				@Override
				public void onSuccess(String json) {
					super.onSuccess(json);

					Log.i("DEBUG", "json=" + json);
					BaseResponse response = JsonUtils.string2Obj(json, BaseResponse.class);
					if (response != null) {
						if (response.isNeedLogin()) {
							showReLoginDialog();
						} else {
							if (!TextUtils.isEmpty(response.msg)) {
								ToastUtil.show(RegisterActivity.this, response.msg);
							}
							// On a failed request the number field is cleared, and the countdown
							// set to 0, so the next tick re-enables the button.
							if (!response.isSucessed()) {
								editText.setText("");
								if (mTask != null) {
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
	 * Checks mobile, code and password in that order; the first empty one shows its toast and
	 * returns, and the network check runs only after all three are filled.
	 */
	private void onClickConfirm() {
		RequestParams params = new RequestParams();
		EditText editText = (EditText) findViewById(R.id.mobileNum);
		String mobile = editText.getText().toString();
		if (TextUtils.isEmpty(mobile)) {
			ToastUtil.show(this, R.string.toast_text_mobile_num_null);
			return;
		} else {
			params.put("mobile", mobile);
		}
		editText = (EditText) findViewById(R.id.textVerifyCode);
		String code = editText.getText().toString();
		if (TextUtils.isEmpty(code)) {
			ToastUtil.show(this, R.string.toast_text_verify_code_null);
			return;
		} else {
			params.put("authcode", code);
		}
		editText = (EditText) findViewById(R.id.textPassword);
		String password = editText.getText().toString();
		if(TextUtils.isEmpty(password)){
			ToastUtil.show(this, R.string.toast_text_password_null);
			return;
		}else {
			params.put("password", password);
		}
		params.put(KEY_INVITE_CODE, getInvitecode());

		
		if(!NetUtils.isNetworkWell(this)){
			ToastUtil.show(this, R.string.net_error);
		}else {
			new JsonRegister(params).sendRequest(new IMJsonHttpHandler(){
	
				@Override
				public void onSuccess(String json) {
					super.onSuccess(json);
					RegisterResponse response = JsonUtils.string2Obj(json, RegisterResponse.class);
					if(response != null){
						if(response.isNeedLogin()){
							showReLoginDialog();
						}else if (response.isSucessed()) {
							// Reports the registration to the statistics helper with the argument
							// 3 before the account data is stored.
							IMTongjiUtils.sendRequestAppRegister(3);

							RegisterInfo info = response.registerInfo;
							// When the response has no data block, an empty auth and user id 0 are
							// stored, yet the login state is still set to true.
							IMApplication.saveAuthCode(info == null? "" : info.auth);							
							IMApplication.saveUserId(info == null? 0 : info.userId);
							IMApplication.saveLoginState(true);
							
							enterUserInfoAddActivity();
							// RESULT_OK tells the caller that registration succeeded; this screen
							// then closes, leaving ActivityVertLogin on top.
							setResult(RESULT_OK);
							finish();
						}else if(!TextUtils.isEmpty(response.msg)){
							ToastUtil.show(RegisterActivity.this, response.msg);
						}
					}
				}
				
			});
		}

	}
	


	private void enterUserInfoAddActivity() {
		Intent intent = new Intent();
		intent.setClass(this, ActivityVertLogin.class);
		startActivity(intent);
	}

	/**
	 * Returns the invite code extra from the launching intent; when that extra is absent,
	 * getStringExtra yields null, and an empty string is returned only when there is no intent.
	 */
	private String getInvitecode() {
		Intent intent = getIntent();
		return intent == null?"" : intent.getStringExtra(KEY_INVITE_CODE);
	}

	/**
	 * Countdown tick run by mTimer: each run posts the current value and then decrements, so
	 * starting at 60 it sends 60, 59 and so on down to 0, then keeps sending negative values that
	 * the handler treats like 0.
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

		/**
		 * The new value is what the next tick sends, so setting 60 restarts the visible countdown
		 * and setting 0 re-enables the button within a second.
		 */
		public void setTimes(int times) {
			this.times = times;
		}

	}

	/**
	 * Response model whose JSON data object is mapped into registerInfo.
	 */
	private class RegisterResponse extends BaseResponse {
		@SerializedName("data")
		RegisterInfo registerInfo;
	}

	/**
	 * Account data from a successful registration: JSON id fills userId, and auth is matched by
	 * its field name.
	 */
	private class RegisterInfo {
		@SerializedName("id")
		long userId;
		String auth;
	}

}
