/*
 * Shows a consent screen when one app (the caller) logs in through an account bound to another app
 * (the agent), and returns tokens for both. onCreate reads both apps' details from the intent and
 * calls getAuthInfo, which queries nativeCall.PalmAuth3rd for a palm token, whether access is
 * already granted, and the grant codes. If access is already granted, it approves at once;
 * otherwise updateView draws both apps and one checkbox per grant code. The authorize button then
 * sends the checked codes through nativeCall.Grant. Every path ends in setResult and finish, with
 * a "msg" extra describing the outcome.
 */
package com.obvifen.palm.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.palm.R;
import com.obvifen.palm.threads.nativeCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAuthorize extends Activity {
	//应用1，即调用者
	private String mCallerAppId;
	private String mCallerAppName;
	private String mCallerAppDesc;
	private String mCallerSessionKey;
	private Bitmap mCallerAppLogoImg = null;
	//应用2，即被调用者
	private String mAgentAppId;
	private String mAgentAppName;
	private String mAgentAppDesc;
	private String mAgentUserId;
	private String mAgentSessionKey;
	private Bitmap mAgentAppLogoImg = null;
	//目前登陆信息
	private String mPalmToken;
	/**
	 * Set from "is_grant" in getAuthInfo. When true, the authorize button skips the Grant call and
	 * returns the tokens directly.
	 */
	private boolean mIsGrant = false;
	private String mCallerUserId;
	private String mCallerAccessToken;
	private String mAgentAccessToken;
	
	/**
	 * Stays null when the server lists no grant codes; both loops over it check for that.
	 */
	private GrantCode[] mGrantCodeArray = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.yxpalm_activity_authorize);

		TextView tvPowered = (TextView) findViewById(R.id.yxpalm_tvPoweredBy);
		tvPowered.setMovementMethod(LinkMovementMethod.getInstance());

		View view = findViewById(R.id.yxpalm_btn_authorize);
		View viewCancel = findViewById(R.id.yxpalm_btn_cancel);
		// A cancel returns the launch intent with a "msg" extra as RESULT_CANCELED.
		viewCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				intent.putExtra("msg", "用户取消了授权");
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = getIntent();
				// The checked codes are joined with commas; authNums only decides whether a comma
				// goes first. For example, with codes a, b and c and only b unchecked, the string
				// is "a,c". Forced codes stay checked, so they are always included.
				if (!mIsGrant) {
					String grantCodeCluster = "";
					int authNums = 0;
					for (int i = 0; mGrantCodeArray != null && i < mGrantCodeArray.length; ++i) {
						CheckBox ck = mGrantCodeArray[i].checkBox;
						if (true == ck.isChecked()) {
							if (authNums != 0) {
								grantCodeCluster += ",";
							}
							grantCodeCluster += mGrantCodeArray[i].grantCode;
							authNums++;
						}
					}

					String json = nativeCall.Grant(mPalmToken, grantCodeCluster, "");

					// code stays 0 if the reply cannot be parsed, which sends it to the failure
					// branch.
					int code = 0;
					try {
						JSONObject root = new JSONObject(json);
						code = root.getInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (200 == code) {
						intent.putExtra("callerUserId", mCallerUserId);
						intent.putExtra("callerAccessToken", mCallerAccessToken);
						intent.putExtra("agentAccessToken", mAgentAccessToken);
						intent.putExtra("msg", "登录并授权成功");
						setResult(Activity.RESULT_OK, intent);
						finish();
						return;
					} else {
						intent.putExtra("msg", "授权失败(网络出错)");
						setResult(Activity.RESULT_CANCELED, intent);
						finish();
						return;
					}
				} else {
					intent.putExtra("callerUserId", mCallerUserId);
					intent.putExtra("callerAccessToken", mCallerAccessToken);
					intent.putExtra("agentAccessToken", mAgentAccessToken);
					intent.putExtra("msg", "登录成功");
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});

		Intent intent = getIntent();
		mCallerAppId = intent.getStringExtra("callerAppId");
		mCallerAppName = intent.getStringExtra("callerAppName");
		mCallerAppDesc = intent.getStringExtra("callerAppDesc");
		byte[] callerLogoBytes = intent.getByteArrayExtra("callerLogoBytes");
		if (callerLogoBytes != null) {
			mCallerAppLogoImg = BitmapFactory.decodeByteArray(callerLogoBytes, 0, callerLogoBytes.length);
		}
		mCallerSessionKey = intent.getStringExtra("callerSessionKey");
		mAgentAppId = intent.getStringExtra("agentAppId");
		mAgentAppName = intent.getStringExtra("agentAppName");
		mAgentAppDesc = intent.getStringExtra("agentAppDesc");
		mAgentUserId = intent.getStringExtra("agentUserId");
		mAgentSessionKey = intent.getStringExtra("agentSessionKey");
		byte[] agentLogoBytes = intent.getByteArrayExtra("agentLogoBytes");
		if (agentLogoBytes != null) {
			mAgentAppLogoImg = BitmapFactory.decodeByteArray(agentLogoBytes, 0, agentLogoBytes.length);
		}
		// The caller app id and agent user id are required. Without them the activity cancels
		// before any native call.
		if(mCallerAppId == null || mCallerAppId.isEmpty()||mAgentUserId==null||mAgentUserId.isEmpty()){
			intent.putExtra("msg", "授权页收到Intent参数错误");
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
			return;
		}

		// getAuthInfo must run before updateView, because it fills mGrantCodeArray, from which the
		// checkboxes are built.
		if (getAuthInfo()) {
			if (mIsGrant) {
				// callOnClick runs the authorize handler synchronously. It takes the mIsGrant
				// branch and stores the tokens in the launch intent. That is the same intent
				// object used here, so the "msg" set next replaces the handler's message and the
				// tokens remain.
				view.callOnClick();
				intent.putExtra("msg", "用户已经授权，不显示页面");
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			else {
				updateView();
			}
		}
		else {
			Toast.makeText(this, "获取授权信息失败", Toast.LENGTH_SHORT).show();
			intent.putExtra("msg", "获取授权信息失败");
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Every checkbox starts checked, and forced codes (force > 0) are disabled so they cannot be
	 * unchecked. Each box is stored in its GrantCode so the authorize handler can read its state.
	 */
	private void updateView() {
		ImageView tvAgentAppLogo = (ImageView) findViewById(R.id.yxpalm_iv_agentLogo);
		tvAgentAppLogo.setImageBitmap(mAgentAppLogoImg);
		TextView tvAgentAppName = (TextView) findViewById(R.id.yxpalm_tvAgentAppName);
		tvAgentAppName.setText(mAgentAppName);
		TextView tvAgentAppDesc = (TextView) findViewById(R.id.yxpalm_tvAgentAppDesc);
		tvAgentAppDesc.setText(mAgentAppDesc);

		ImageView tvCallerAppLogo = (ImageView) findViewById(R.id.yxpalm_iv_callerLogo);
		tvCallerAppLogo.setImageBitmap(mCallerAppLogoImg);
		TextView tvCallerAppName = (TextView) findViewById(R.id.yxpalm_tvCallerAppName);
		tvCallerAppName.setText(mCallerAppName);
		TextView tvCallerAppDesc = (TextView) findViewById(R.id.yxpalm_tvCallerAppDesc);
		tvCallerAppDesc.setText(mCallerAppDesc);

		TextView tvAuthInfo = (TextView) findViewById(R.id.yxpalm_textview_caller_app_name);
		tvAuthInfo.setText("将允许 " + mCallerAppName + " 进行以下操作");
		
		if (mGrantCodeArray != null) {
			LinearLayout authInfoLayout = (LinearLayout) findViewById(R.id.yxpalm_layout_permissions);
			for (int i = 0; i < mGrantCodeArray.length; ++i) {
				GrantCode gc = mGrantCodeArray[i];
				CheckBox ckChild = new CheckBox(this);
				ckChild.setText(gc.grantDesc);
				ckChild.setChecked(true);
				if (gc.force > 0) {
					ckChild.setEnabled(false);
				}
				authInfoLayout.addView(ckChild);
				gc.checkBox = ckChild;
			}
		}
	}

	/**
	 * Returns true only when the reply has code 200, every required field parses, and the agent
	 * user_id in the reply equals mAgentUserId. Any exception, including the one thrown for a
	 * non-200 code, is logged and yields false. Fields assigned before the failure keep their
	 * values.
	 */
	public boolean getAuthInfo() {
		boolean auth_sucess = false;

		String userId;

		try {
			String json = nativeCall.PalmAuth3rd(mCallerAppId, mAgentUserId, mCallerSessionKey, mAgentSessionKey, "");

			JSONObject root = new JSONObject(json);
			int code = root.getInt("code");
			if (code != 200) {
				throw new Exception("code != 200");
			}
			JSONObject data = root.getJSONObject("data");

			mPalmToken = data.getString("palm_token");

			int isGrant = data.getInt("is_grant");
			mIsGrant = (1 == isGrant) ? true : false;

			JSONArray grantCode = data.getJSONArray("grant_code");
			int nums = grantCode.length();
			// An empty grant_code array leaves mGrantCodeArray null.
			if (nums > 0) {
				mGrantCodeArray = new GrantCode[nums];
				for (int i = 0; i < nums; ++i) {
					JSONObject elem = grantCode.getJSONObject(i);
					GrantCode gc = new GrantCode();
					gc.grantCode = elem.getString("code");
					gc.grantDesc = elem.getString("desc");
					gc.force = elem.getInt("must");
					mGrantCodeArray[i] = gc;
				}
			}

			JSONObject caller = data.getJSONObject("app_caller");
			mCallerUserId = caller.getString("user_id");
			mCallerAccessToken = caller.getString("access_token");
			// Neither session_key is stored, but a missing one still throws and makes the check
			// fail.
			caller.getString("session_key");

			JSONObject agent = data.getJSONObject("app_useragent");
			userId = agent.getString("user_id");
			mAgentAccessToken = agent.getString("access_token");
			agent.getString("session_key");

			if (userId.compareTo(mAgentUserId) == 0) {
				auth_sucess = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("auth", "[getAuthInfo]JSONException:" + e.getMessage());
		} catch (Exception e) {
			Log.d("auth", "[getAuthInfo]Exception:" + e.getMessage());
		}
		return auth_sucess;
	}

	/**
	 * One permission from grant_code: the code sent to Grant, the text shown, force read from
	 * "must", and the checkbox created for it in updateView.
	 */
	private class GrantCode {
		private String grantCode = null;
		private String grantDesc = null;
		private int force = 0; // 0 for not force
		private CheckBox checkBox = null;
	}

	Handler mMsgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			default:
				break;
			}
		}
	};
}
