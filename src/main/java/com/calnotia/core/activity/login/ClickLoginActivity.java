/*
 * Abstract login screen that wires the phone and password fields and the login, register,
 * forgot-password and social-login buttons, then routes every tap through one onClick switch. The
 * views are looked up in mLoginView, except the WeChat image and the name-clear button, which come
 * from the activity's own findViewById. Subclasses supply the real login work through the abstract
 * hooks. They can then call goHomeActivity, which picks the start tab from the registration state
 * and closes this screen.
 */
package com.calnotia.core.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.HomeActivity;

public abstract class ClickLoginActivity extends AnimLoginActivity implements View.OnClickListener{
	
	EditText mEditPhoneNum;
	EditText mEditPasswd;

	View mBtnLogin;
	View mBtnRegiseter;
	View mBtnForget;
	
	View mBtnWeibo;
	View mBtnQQ;
	View mBtnHands;
	
	/**
	 * Shows the name-clear button only while the phone field holds text; deleting the last digit
	 * (length 0) hides it again.
	 */
	TextWatcher EditPhoneWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() <= 0) {
				mLoginView.findViewById(R.id.nameDel).setVisibility(View.GONE);
			} else {
				mLoginView.findViewById(R.id.nameDel).setVisibility(View.VISIBLE);
			}
		}
	};
	

	/**
	 * The keyboard's Done action on the password field hides the soft keyboard and takes the same
	 * path as tapping the login button. Returning true consumes Done, and any other action returns
	 * false so the default handling still runs.
	 */
	TextView.OnEditorActionListener PassWdActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

				onClick(mBtnLogin);
				
				return true;
			}
			return false;
		}
	};
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mEditPhoneNum = (EditText) mLoginView.findViewById(R.id.textUserName);
		mEditPasswd = (EditText) mLoginView.findViewById(R.id.textPassword);

		mBtnLogin = mLoginView.findViewById(R.id.btnLogin);
		mBtnRegiseter = mLoginView.findViewById(R.id.btnRegister);
		mBtnForget = mLoginView.findViewById(R.id.btnForget);
		
		mBtnWeibo = mLoginView.findViewById(R.id.img_sina);
		mBtnQQ = mLoginView.findViewById(R.id.img_qq);	
		mBtnHands = mLoginView.findViewById(R.id.img_hands);
		
		mEditPhoneNum.addTextChangedListener(EditPhoneWatcher);
		mEditPasswd.setOnEditorActionListener(PassWdActionListener);
		
		findViewById(R.id.img_weixin).setOnClickListener(this);
		
		mBtnLogin.setOnClickListener(this);
		mBtnRegiseter.setOnClickListener(this);
		mBtnForget.setOnClickListener(this);
		
		mBtnWeibo.setOnClickListener(this);
		mBtnQQ.setOnClickListener(this);
		mBtnHands.setOnClickListener(this);
		
		findViewById(R.id.nameDel).setOnClickListener(this);
		
		// This runs after the watcher is attached, so filling in the stored account also updates
		// the clear button's visibility to match the filled-in text.
		mEditPhoneNum.setText(IMApplication.getUserAccount());
	}

	
	@Override
	public void onClick(View v) {
		// Each listener registered in onCreate is handled here; a view id not listed is ignored.
		switch(v.getId()){
			case R.id.nameDel:mEditPhoneNum.setText("");break;
			case R.id.btnLogin:clickLogin(v);break;
			case R.id.btnRegister:goRegisterActivity();break;
			case R.id.btnForget:goForgetActivty();break;
			case R.id.img_qq:QQLogin(v);break;
			case R.id.img_sina:weiboLogin(v);break;
			case R.id.img_hands:HandsLogin(v);break;
			case R.id.img_weixin:weixinLogin(v);break;
		}
	}


	/**
	 * The subclass performs the actual credential login here; the Done key on the password field
	 * also reaches it.
	 */
	public abstract void clickLogin(View v);

	public abstract void QQLogin(View v);

	public abstract void weiboLogin(View v);

	public abstract void weixinLogin(View v);
	
	public abstract void HandsLogin(View v);

	/**
	 * When the registration state is false, Home opens with extra tabIndex 2. Finishing afterwards
	 * keeps Back from returning to the login screen.
	 */
	public void goHomeActivity() {
		Intent intent = new Intent();
		intent.setClass(this, HomeActivity.class);
		if(!IMApplication.getUserInfoRegisterState()){
			intent.putExtra("tabIndex", 2);
		}
		startActivity(intent);
		finish();
	}

	public void goRegisterActivity() {
		Intent intent = new Intent();
		intent.setClass(this, RegisterActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Unlike the register path, this does not call finish, so Back returns to the login screen.
	 */
	public void goForgetActivty() {
		Intent intent = new Intent();
		intent.setClass(this, ForgetPasswordActivity.class);
		startActivity(intent);
	}
}
