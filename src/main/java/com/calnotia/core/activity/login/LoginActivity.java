/*
 * Signs a user in by phone number and password or through Weibo, QQ or WeChat authorization, then
 * stores the returned account and routes to the home screen or a profile-completion screen. Each
 * path shows a loading dialog and sends a login request built from credentials or a provider token
 * plus the hashed device fingerprint from getToken. Phone login passes the reply straight to
 * loginSuccessed; third-party replies go through thirdLoginSuccessed, which sends code 404
 * (account not bound) to ActivityVertLogin and code 200 on to loginSuccessed. WeChat is split:
 * weixinLogin only sends the authorization request, and onResume later exchanges a code kept in
 * IMApplication for a token, then user info, then the account sync. The provider SDK objects are
 * held in fields and created lazily, and onActivityResult must forward results so the QQ and Weibo
 * callbacks run.
 */
package com.calnotia.core.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.calnotia.core.IMApplication;
import com.calnotia.core.IMTongjiUtils;
import com.calnotia.core.R;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonLoginTencent;
import com.calnotia.core.http.json.JsonLoginWeiBo;
import com.calnotia.core.http.json.JsonLoginWeiXin;
import com.calnotia.core.http.json.JsonUserLogin;
import com.calnotia.core.http.json.JsonWeiXinAccessToken;
import com.calnotia.core.http.json.JsonWeiXinUserInfo;
import com.calnotia.core.model.BaseResponse;
import com.calnotia.core.sina.AccessTokenKeeper;
import com.calnotia.core.utils.DBUtils;
import com.evvilio.common.utils.DeviceUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.SharedPreferencesUtils;
import com.evvilio.common.utils.StringUtils;
import com.evvilio.common.utils.ToastUtil;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.auth.QQAuth;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Map;

/**
 * 集成登录，手机登录
 */
public class LoginActivity extends ClickLoginActivity {
	// 新浪授权实例
	private WeiboAuth mWeiboAuth;
	// 新浪授权获得的token
	private Oauth2AccessToken mAccessToken;
	// 新浪登录
	private SsoHandler mSsoHandler;
	// QQ登录
	private Tencent mTencent;
	// qq登录
	public static QQAuth mQQAuth;
	// 微信登录
	IWXAPI mWXApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest intent rather than
        // the one that first created this activity.
        setIntent(intent);
    }
	
	/**
	 * 如果已经登录 直接进入首页
	 */
	@Override
	protected boolean isLogin() {
		// Returns true only when a stored login exists; in that case the database is upgraded, the
		// home screen and LoginServer are started, and this screen finishes before returning.
		boolean isLogin = false;
		if (IMApplication.isLogined()) {
			DBUtils.upgrade();
			goHomeActivity();
			startService(new Intent(LoginActivity.this,LoginServer.class));
			finish();
			isLogin = true;
		}
		return isLogin;
	}

	/**
	 * 点击登录
	 */
	@Override
	public void clickLogin(View v) {
		// Checks run in the order phone, password, network, each showing its own toast and
		// stopping there; the request is sent only when all three pass.
		String editPhoneNum = mEditPhoneNum.getText().toString();
		if (TextUtils.isEmpty(editPhoneNum)) {
			ToastUtil.show(LoginActivity.this,
					R.string.toast_text_mobile_num_null);
		} else {
			String editPwd = mEditPasswd.getText().toString();
			if (TextUtils.isEmpty(editPwd)) {
				ToastUtil.show(LoginActivity.this,
						R.string.toast_text_password_null);
			} else {
				if (!NetUtils.isNetworkWell(LoginActivity.this)) {
					ToastUtil.show(LoginActivity.this, R.string.net_error);
				} else {
					showLoadingDialog(R.string.logining);
					// The device fingerprint from getToken goes with the credentials;
					// loginSuccessed then gets tag 4, which is not 8, so the auth code is saved.
					new JsonUserLogin(editPhoneNum, editPwd,
							getToken()).sendRequest(new IMJsonHttpHandler() {
						@Override
						public void onSuccess(String response) {
							super.onSuccess(response);
							dismissLoadingDialog();
							// 手机登录
							loginSuccessed(response, new ILoginLisenter() {
										@Override
										public void onSuccessed() {
											// Runs only when loginSuccessed reaches the home
											// screen, that is for profile completion 1 or 2.
											IMTongjiUtils
													.sendRequestAppRegister(2);
										}

										@Override
										public void onFailed() {
										}

									}, 4);
						}

						@Override
						public void onFailure(int statusCode, String error_msg) {
							super.onFailure(statusCode, error_msg);
							// No toast is shown here on failure; only the loading dialog is
							// closed.
							dismissLoadingDialog();
						}
					});
				}
			}
		}
	}
	
	/**
	 * 登录结果回调
	 */
	private interface ILoginLisenter {
		// 登录成功回调
		void onSuccessed();
		void onFailed();
	}

	/**
	 * 新浪登陆
	 */
	@Override
	public void weiboLogin(View v) {
		// Records the Weibo button click before any authorization starts.
		IMTongjiUtils.sendRequestTongjiApp(10L);
		// The auth object is built once with the redirect URL and permission scope list, then
		// reused on later clicks.
		mWeiboAuth = mWeiboAuth == null ? new WeiboAuth(LoginActivity.this,
				"YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write")
				: mWeiboAuth;
		// A token already in memory wins; otherwise the one AccessTokenKeeper saved after an
		// earlier authorization is read back.
		mAccessToken = mAccessToken == null ? AccessTokenKeeper
				.readAccessToken(LoginActivity.this) : mAccessToken;
		// A missing token gives an expiry of 0, so the time check fails and the SSO branch runs.
		long expires_in = mAccessToken == null ? 0 : mAccessToken.getExpiresTime();
		if (mAccessToken != null && mAccessToken.isSessionValid()
				&& System.currentTimeMillis() <= expires_in) {
			// token 仍有效，直接同步账号
			syncWeiboAccount(mAccessToken.getToken(), getToken());
		} else {
			// SSO 授权, ALL IN ONE 如果手机安装了微博客户端则使用客户端授权,没有则进行网页授权
			mSsoHandler = mSsoHandler == null ? new SsoHandler(
					LoginActivity.this, mWeiboAuth) : mSsoHandler;
			// The result arrives through onActivityResult, which passes it to authorizeCallBack;
			// without that forwarding this listener is never called.
			mSsoHandler.authorize(new WeiboAuthListener() {
				@Override
				public void onComplete(Bundle values) {
					mAccessToken = Oauth2AccessToken.parseAccessToken(values);
					if (mAccessToken.isSessionValid()) {
						// 保存 Token 到 SharedPreferences
						AccessTokenKeeper.writeAccessToken(
								LoginActivity.this, mAccessToken);
						
						// The token is persisted before syncing so a later click can skip
						// authorization while it stays valid.
						syncWeiboAccount(mAccessToken.getToken(), getToken());
					} else {
						// When the session is invalid but the bundle holds a code, that code is
						// appended on a new line to the failure toast.
						String code = values.getString("code");
						String message = getString(R.string.weibosdk_demo_toast_auth_failed);
						if (!TextUtils.isEmpty(code)) {
							message = message + "\nObtained the code: " + code;
						}
						Toast.makeText(LoginActivity.this, message,
								Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onCancel() {
					Toast.makeText(
							LoginActivity.this,
							R.string.weibosdk_demo_toast_auth_canceled,
							Toast.LENGTH_LONG).show();
				}

				@Override
				public void onWeiboException(WeiboException e) {
					Toast.makeText(LoginActivity.this,
							"Auth exception : " + e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * Sends the Weibo token with the device fingerprint; register type 4 is saved first, which
	 * enterUserInfoAddActivity() later checks to attach the Weibo uid.
	 */
	void syncWeiboAccount(String mAccessToken, String token) {
		showLoadingDialog(0);
		IMApplication.saveRegisterType(4);
		JsonLoginWeiBo login = new JsonLoginWeiBo(mAccessToken, token);
		login.sendRequest(new IMJsonHttpHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				// Tag 11 makes an unbound account open the profile screen with login_type 4 and
				// the weibo_uid extra.
				thirdLoginSuccessed(response,new ILoginLisenter() {
					@Override
					public void onSuccessed() {
						IMTongjiUtils
								.sendRequestAppRegister(13);
					}

					@Override
					public void onFailed() {
						ToastUtil.show(
								IMApplication.getContext(), "网络连接超时，请稍后再试");
						dismissLoadingDialog();
					}

				},11);
			}

			@Override
			public void onFailure(int statusCode, String error_msg) {
				super.onFailure(statusCode, error_msg);
				ToastUtil.show(
						LoginActivity.this, "网络连接超时，请稍后再试");
				dismissLoadingDialog();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stops LoginServer whenever this screen is visible; it is started again only after a
		// successful login or from isLogin.
		stopService(new Intent(LoginActivity.this,LoginServer.class));
		// The WeChat API is created and registered on every resume, so mWXApi is set before
		// weixinLogin uses it.
		mWXApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
		mWXApi.registerApp("YOUR_WEIXIN_APP_ID");
		
		// A non-empty code in IMApplication means a WeChat authorization has come back; clearing
		// it before the request means each code is exchanged only once, even if onResume runs
		// again.
		if(!TextUtils.isEmpty(IMApplication.getWeiXinCode())){
			showLoadingDialog(0);
			String weiXinCode = IMApplication.getWeiXinCode();
			IMApplication.setWeiXinCode("");
			new JsonWeiXinAccessToken(weiXinCode).sendRequest(new IMJsonHttpHandler(){

				@Override
				public void onFailure(int statusCode, String error_msg) {
					super.onFailure(statusCode, error_msg);
					ToastUtil.show(
							LoginActivity.this, "网络连接超时，请稍后再试");
					dismissLoadingDialog();
				}

				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					// The token reply is parsed for openid and access_token, both needed by the
					// user-info request.
					String openid = MapUtils.getStringValue(
							JsonUtils.string2Map(response), "openid");
					String access_token = MapUtils.getStringValue(
							JsonUtils.string2Map(response),
							"access_token");
					
					getWeixinUserInfo(access_token,openid);
				}
				
			});
		}
	}
	
	/**
	 * Second WeChat step: fetches unionid, nickname and avatar URL, saves register type 16, then
	 * syncs the account; the dialog opened in onResume stays up until a reply or failure.
	 */
	void getWeixinUserInfo(final String access_token,final String open_id) {
		new JsonWeiXinUserInfo(access_token,open_id).sendRequest(new IMJsonHttpHandler() {

					@Override
					public void onFailure(int statusCode, String error_msg) {
						super.onFailure(statusCode, error_msg);
						ToastUtil.show(
								LoginActivity.this, "网络连接超时，请稍后再试");
						dismissLoadingDialog();
					}

					@Override
					public void onSuccess(String response) {
						super.onSuccess(response);
						final String unionid = MapUtils.getStringValue(
								JsonUtils.string2Map(response), "unionid");
						final String nickName = MapUtils.getStringValue(
								JsonUtils.string2Map(response), "nickname");
						final String headimgurl = MapUtils.getStringValue(
								JsonUtils.string2Map(response), "headimgurl");
						
						IMApplication.saveRegisterType(16);

						// The WeChat nickname and avatar are passed on so they take precedence
						// over the server's values for an unbound account.
						syncWeiXinAccount(access_token,unionid, open_id,nickName,headimgurl);
					}
		});
	}

	/**
	 * Final WeChat step; tag 25 maps to login_type 16 in enterUserInfoAddActivity, matching the
	 * register type saved just before.
	 */
	void syncWeiXinAccount(String access_token,String unionid, String open_id,final String nickName,final String headimgurl) {
		JsonLoginWeiXin login = new JsonLoginWeiXin(access_token,unionid, open_id);

		login.sendRequest(new IMJsonHttpHandler() {
			@Override
			public void onFailure(int statusCode, String error_msg) {
				super.onFailure(statusCode, error_msg);
				ToastUtil.show(
						IMApplication.getContext(), "网络连接超时，请稍后再试");
				dismissLoadingDialog();
			}

			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				thirdLoginSuccessed(response, new ILoginLisenter() {
					@Override
					public void onSuccessed() {
						IMTongjiUtils.sendRequestAppRegister(27);
					}

					@Override
					public void onFailed() {
						ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
						dismissLoadingDialog();
					}
				},25,nickName,headimgurl);
			}
		});
	}

	/**
	 * 微信
	 */
	@Override
	public void weixinLogin(View v) {
		IMTongjiUtils
				.sendRequestTongjiApp(24L);
		
		// Only the authorization request is sent here; its result comes back later as a code
		// picked up in onResume.
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "calnotia_weixin_login";
		mWXApi.sendReq(req);
	}

	/**
	 * qq登陆
	 */
	@Override
	public void QQLogin(View v) {
		IMTongjiUtils
				.sendRequestTongjiApp(6L);
		// Both QQ objects are created once with the same app id and kept; the access token and
		// open id are read from mQQAuth on both branches below.
		mQQAuth = mQQAuth == null ? QQAuth.createInstance("YOUR_QQ_APP_ID",
				IMApplication.getContext()) : mQQAuth;
		mTencent = mTencent == null ? Tencent.createInstance("YOUR_QQ_APP_ID",
				IMApplication.getContext()) : mTencent;
		// A still-valid session skips the QQ login dialog and syncs at once.
		if (mTencent.isSessionValid()) {

			syncQQAccount(mQQAuth.getQQToken().getAccessToken(), 
					mQQAuth.getQQToken().getOpenId(), 
					getToken());

		} else {
			IUiListener listener = new IUiListener() {
				@Override
				public void onCancel() {
					ToastUtil.show(IMApplication.getContext(),
							"取消授权...");
				}

				@Override
				public void onError(UiError e) {
					ToastUtil.show(IMApplication.getContext(),
							"授权失败,请稍后再试");
				}

				@Override
				public void onComplete(Object response) {
					syncQQAccount(mQQAuth.getQQToken().getAccessToken(), 
							mQQAuth.getQQToken().getOpenId(),
							getToken());
				}

			};
			// Requests scope "all"; the listener fires through the mTencent.onActivityResult
			// forwarding.
			mTencent.login(LoginActivity.this, "all",
					listener);
		}
	}
	
	/**
	 * Register type 2 is saved before the request; tag 7 later maps to login_type 2 for an unbound
	 * account.
	 */
	void syncQQAccount(String mAccessToken, String openId, String token) {
		showLoadingDialog(0);
		IMApplication.saveRegisterType(2);
		JsonLoginTencent login = new JsonLoginTencent(token, mAccessToken,
				openId);
		login.sendRequest(new IMJsonHttpHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				thirdLoginSuccessed(response, new ILoginLisenter() {
					@Override
					public void onSuccessed() {
						IMTongjiUtils.sendRequestAppRegister(9);
					}

					@Override
					public void onFailed() {
						ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
						dismissLoadingDialog();
					}
				},7);
			}

			@Override
			public void onFailure(int statusCode, String error_msg) {
				super.onFailure(statusCode, error_msg);
				ToastUtil.show(
						LoginActivity.this, "网络连接超时，请稍后再试");
				dismissLoadingDialog();
			}
		});
	}

	/**
	 * 手赚
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void HandsLogin(View v) {
		// Both hand session keys are reset to empty strings before the loading dialog is shown.
		SharedPreferencesUtils.saveStringValue(this,"next_session_hand_key","");
		SharedPreferencesUtils.saveStringValue(this,"session_hand_key","");
		showLoadingDialog(R.string.logining);
	}
	
	/**
	 * Overload for providers that supply no nickname or avatar; the nulls make the longer overload
	 * fall back to the server's values.
	 */
	private void thirdLoginSuccessed(String result,ILoginLisenter loginLisenter,int tongjiType){
		thirdLoginSuccessed(result,loginLisenter,tongjiType,null,null);
	}

	// 返回的 map<String,Object>
	private void thirdLoginSuccessed(String result, ILoginLisenter loginLisenter,int tongjiType,String nickName,String imgurl) {
		// The dialog closes and the WeChat code is cleared before the reply is examined, so no
		// pending code survives any reply.
		dismissLoadingDialog();
		IMApplication.setWeiXinCode("");
		// An empty reply, or one that does not parse into a map, ends here with no message.
		if (!TextUtils.isEmpty(result)) {
			Map<String, Object> map = JsonUtils.string2Map(result);
			if (map != null) {
				long code = MapUtils.getValue(map, "code");
				// For 404 the auth code is kept and the user goes to the profile screen with
				// third-party details; e.g. a WeChat reply keeps the WeChat nickname, while a QQ
				// reply, passed null, takes user.nickName from the response.
				if (404L == code) { // 未绑定账号
					LoginResponse response = JsonUtils.string2Obj(result, LoginResponse.class);
					if (response != null) {
						IMApplication.saveAuthCode(response.auth);
						if(imgurl == null){
							imgurl = response.user.imgUrl;
						}
						if(nickName == null){
							nickName = response.user.nickName;
						}
					}
					// thrid_code, gender and introduction are read from the top level of the
					// reply, not from its user object.
					String token = MapUtils.getStringValue(map,"thrid_code");
					long gender = MapUtils.getValue(map, "gender");
					String brief = MapUtils.getStringValue(map,"introduction");
					enterUserInfoAddActivity(token,brief,gender,tongjiType,imgurl,nickName);
				} else {
					String msg = MapUtils.getStringValue(map,"msg");
					if (!TextUtils.isEmpty(msg)) {
						ToastUtil.show(LoginActivity.this, msg);
					}
					
					// Only 200 continues to a full login; any other code just shows its msg, if
					// present.
					if (200L == code) { //注册的用户自动登陆
						loginSuccessed(result,loginLisenter,tongjiType);
					}
				}
				
			}
		}
	}
	
	void loginSuccessed(String result,ILoginLisenter loginLisenter, int tongjiType){
		// The same reply is parsed again into LoginResponse; isSucessed decides whether anything
		// is stored.
		LoginResponse info = JsonUtils.string2Obj(result, LoginResponse.class);
		if (info != null) {
			// 登录错误返回信息
			if (!TextUtils.isEmpty(info.msg)) {
				ToastUtil.show(LoginActivity.this, info.msg);
			}
			if (info.isSucessed()) {
				IMApplication.saveLoginUser(new Gson().toJson(info.user)); //保存用户
				
				// Tag 8 skips saving the auth code; the calls here pass 4, 7, 11 or 25.
				if(tongjiType != 8){
					IMApplication.saveAuthCode(info.auth);
				}
				
				LoginUser user = info.user;
				if (user != null) {
					//保存登录信息
					IMApplication.saveUserAccount(user.mobile);
					IMApplication.saveUserId(user.userId);
					IMApplication.saveUserNickName(user.nickName);
					IMApplication.saveUserImgUrl(user.imgUrl);
					IMApplication.saveLoginState(true);
					// initDB runs after the user id is saved and before UserDao writes the local
					// user table.
					DBUtils.initDB();
					// 保存到本地用户表
					if (user != null) {
						UserDao m = new UserDao(this);
						m.insertOrUpdate(info.user);
					}
					// Completion 1 marks both register and info states done, 2 marks only the info
					// state; any other value, 0 included, opens ActivityVertLogin and returns
					// before LoginServer starts.
					if (user != null && user.completion == 1) {
						// 3.完善资料
						IMApplication.saveUserInfoRegisterState(true);
						IMApplication.saveUserInfoState(true);
						goHomeActivity();
						if(loginLisenter!=null){
							loginLisenter.onSuccessed();
						}
					} else if (user != null && user.completion == 2) {
						IMApplication.saveUserInfoRegisterState(false);
						IMApplication.saveUserInfoState(true);
						goHomeActivity();
						if(loginLisenter!=null){
							loginLisenter.onSuccessed();
						}
					} else {
						// 2.选择身份
						enterUserInfoAddActivity();
						return;
					}
					startService(new Intent(LoginActivity.this,LoginServer.class));
				}
			}else{
				// On a failed reply the loading dialog is closed here; its msg was already shown
				// above.
				dismissLoadingDialog();
			}
		}
	}
	
	/**
	 * 用户信息完善地址
	 */
	void enterUserInfoAddActivity() {
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, ActivityVertLogin.class);
		// Register type 4 is saved by syncWeiboAccount, so the Weibo uid is read from the stored
		// token in that case.
		if(IMApplication.getRegisterType() == 4){
			intent.putExtra("weibo_uid", AccessTokenKeeper.readAccessToken(LoginActivity.this).getUid());
		}
		startActivity(intent);
		finish();
	}

	/**
	 * 用户信息完善地址
	 */
	void enterUserInfoAddActivity(String thirdToken,String brief,
			long gender,int tongjiType,String imgurl,String nickName) {
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, ActivityVertLogin.class);
		intent.putExtra("thirdToken",thirdToken);
		intent.putExtra("gender", gender);
		intent.putExtra("brief", brief);
		if(!TextUtils.isEmpty(imgurl)){
			intent.putExtra("imgUrl", imgurl);
		}
		
		if(!TextUtils.isEmpty(nickName)){
			intent.putExtra("nickName", nickName);
		}
		
		// The tag picks login_type: 7 gives 2, 11 gives 4 plus the uid from mAccessToken, 25 gives
		// 16; any other tag adds no login_type.
		if(tongjiType == 7){
			intent.putExtra("login_type", 2);
		}else if(tongjiType == 11){
			intent.putExtra("login_type", 4);
			intent.putExtra("weibo_uid", mAccessToken.getUid());
		}else if (tongjiType == 25) {
			intent.putExtra("login_type", 16);
		}
		intent.putExtra("tongjiType", tongjiType);
		startActivity(intent);
		finish();

	}

	/**
	 * Adds profile_completion to the user model; loginSuccessed branches on its value.
	 */
	public static class LoginUser extends UserInfo {
		private static final long serialVersionUID = 6229386274205461892L;
		@SerializedName(value = "profile_completion")
		int completion;
	}

	private class LoginResponse extends BaseResponse {
		// 授权码
		String auth;
		// 登录用户信息
		LoginUser user;
	}
	
	/**
	 * Joins device id, model, OS version, MAC address and operator name, each followed by "|", and
	 * returns the MD5 of that string, e.g. of "id|model|ver|mac|op|".
	 */
	private String getToken(){
		StringBuilder tokenBuilder = new StringBuilder();
		tokenBuilder.append(DeviceUtils.getDeviceId(this)).append("|").
		append(DeviceUtils.getModel()).append("|").
		append(DeviceUtils.getOsVersion()).append("|").
		append(DeviceUtils.getDeviceMacAddress(this)).append("|").
		append(IMTongjiUtils.getOperatorName(LoginActivity.this)).append("|");
		return StringUtils.stringToMD5(tokenBuilder.toString());
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to whichever SDK handler exists; the QQ and Weibo listeners only fire through
        // these calls.
        super.onActivityResult(requestCode, resultCode, data);
        if (mTencent != null) {
        	mTencent.onActivityResult(requestCode, resultCode, data);
        }

        // SSO 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写onActivityResults
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
