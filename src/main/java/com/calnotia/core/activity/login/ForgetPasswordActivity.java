/*
 * Password recovery screen: a tap on the confirm button checks that a phone number is entered and
 * the network is usable, then sends the forgot-password request. The reply shows either a re-login
 * dialog or the server's message. At the same moment a Timer task starts a 60-second countdown:
 * each second it posts the remaining count to the handler, which disables the button and shows the
 * count until it reaches zero.
 */
package com.calnotia.core.activity.login;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotia.core.IMHandler;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonForgetPassword;
import com.calnotia.core.model.BaseResponse;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {
	private TextView mBtnConfirm;
	private Timer mTimer;
	private UpdateTimerTask mTask;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_forget_pawwsord);
		setPageTitle(R.string.find_password);
		mBtnConfirm = (TextView)findViewById(R.id.btnConfirm);
		mBtnConfirm.setOnClickListener(this);
		mTimer = new Timer();
	}

	/**
	 * Cancelling the shared timer stops the task from posting more ticks to the handler once the
	 * screen is gone.
	 */
	@Override
	protected void onDestroy() {
		mTimer.cancel();
		super.onDestroy();
	}
	
	/**
	 * Each run posts the current count as the message's what, then decrements it. After reaching
	 * zero it keeps going negative, and the handler treats any value of 0 or less as ready.
	 */
	private class UpdateTimerTask extends TimerTask{
		private int times;
        public UpdateTimerTask(int times) {
			super();
			this.times = times;
		}

		public void run() {  
				Message msg = mHandler.obtainMessage(times);
				mHandler.sendMessage(msg);
				times--;
        }  

		public void setTimes(int times) {
			this.times = times;
		}  
		
	}

	/**
	 * msg.what is the remaining seconds. For example, 60 shows the send label with (60) and
	 * disables the button, while 0 restores the get label and re-enables it.
	 */
	private IMHandler<ForgetPasswordActivity> mHandler = new IMHandler<ForgetPasswordActivity>(this) {
		
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what > 0) {
				mBtnConfirm.setText(getString(R.string.send_temporary_password) + "(" + msg.what + ")");
				mBtnConfirm.setEnabled(false);
				
			} else {
				mBtnConfirm.setText(getString(R.string.get_temporary_password));
				mBtnConfirm.setEnabled(true);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btnConfirm:
				commit();
				break;
			default:
				break;
		}
		
	}
	
	private void commit() {
		EditText editText = (EditText)findViewById(R.id.mobileNum);
		String  mobileNum = editText.getText().toString();
		// Checks run in order: an empty number stops with a toast, then a poor network, and only
		// then is the request sent.
		if (TextUtils.isEmpty(mobileNum)) {
			ToastUtil.show(this, "手机号码不能为空!");
		} else if(!NetUtils.isNetworkWell(this)){
			ToastUtil.show(this, R.string.net_error);
		} else {
			new JsonForgetPassword(mobileNum).sendRequest(new IMJsonHttpHandler() {
				@Override
				public void onSuccess(String json) {
					super.onSuccess(json);
					BaseResponse info = JsonUtils.string2Obj(json, BaseResponse.class);
					if (info != null) {
						if (info.isNeedLogin()) {
							showReLoginDialog();
						} else {
							if (!TextUtils.isEmpty(info.msg)) {
				                ToastUtil.show(ForgetPasswordActivity.this, info.msg);
							}
						}
					}
				}
			});
			
			// The countdown starts when the request is sent, without waiting for the response.
			// Only one task is ever scheduled; later taps just reset its count to 60.
			if (mTask == null) {
				mTask = new UpdateTimerTask(60);
				// Delay 0 with a 1000 ms period, so the first tick shows 60 immediately.
				mTimer.schedule(mTask, 0, 1000);  
			} else {
				mTask.setTimes(60);
			}
		}
		
		
	}
}
