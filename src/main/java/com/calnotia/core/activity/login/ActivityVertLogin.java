/*
 * Final registration step, where the user confirms a nickname and avatar before entering the app.
 * onCreate takes the login type from the intent or from IMApplication. It then fills the name and
 * avatar from intent extras or, for QQ and Weibo, from the provider's user-info call, which is
 * relayed through handler into loadNameAndIMG. Once a third-party avatar bitmap loads, submission
 * starts at once through onClick(mStartApp); otherwise the user taps one of the two buttons.
 * onClick validates the input, picks a local or re-encoded avatar file, posts it with the
 * nickname, stores the returned user and routes to the profile form or the home screen.
 */
package com.calnotia.core.activity.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.IMTongjiUtils;
import com.calnotia.core.R;
import com.calnotia.core.activity.BaseImageSelectActivity;
import com.calnotia.core.activity.HomeActivity;
import com.calnotia.core.activity.user.UserInfoAddActivity;
import com.calnotia.core.common.FilesCommon;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonNormalPost;
import com.calnotia.core.sina.AccessTokenKeeper;
import com.calnotia.core.utils.DBUtils;
import com.calnotia.core.utils.DialogUtils;
import com.calnotia.core.widget.SelectPicPopupWindow;
import com.evvilio.common.data.BaseJsonMode;
import com.evvilio.common.utils.FileUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.MapUtils;
import com.evvilio.common.utils.ToastUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.legacy.UsersAPI;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Image picking comes from BaseImageSelectActivity: mGravatar is handed to it through
 * getImageView, and the inherited mTargetFileUri is read as the local avatar file.
 */
public class ActivityVertLogin extends BaseImageSelectActivity implements OnClickListener {

	public static final String PARAM_LOGIN_TYPE = "login_type";

	public static final String PARAM_LOGIN_QQ_UID = "qq_uid";
	public static final String PARAM_LOGIN_WEIBO_UID = "weibo_uid";
	public static final String PARAM_LOGIN_NICKNAME = "nickName";
	public static final String PARAM_LOGIN_IMGURL = "imgUrl";

	public static final String TAG = ActivityVertLogin.class.getSimpleName();
	public static final int LOGIN_TYPE_HANDS = 8;
	public static final int LOGIN_TYPE_QQ = 2;
	public static final int LOGIN_TYPE_WEIBO = 4;
	public static final int LOGIN_TYPE_WEIXIN = 16;

	/**
	 * -1 means no type is known; if it is still -1 after onCreate, onClick requires a local avatar
	 * file.
	 */
	int loginType = -1;

	ImageView mGravatar;
	EditText mNickNameView;
	Button mContinueBtn;
	Button mStartApp;
	SelectPicPopupWindow mMenu;

	/**
	 * thirdBitmap is set only when the third-party avatar finishes loading, and it is what onClick
	 * writes to a JPEG for upload; thirdGravatarUrl holds that avatar's URL.
	 */
	Bitmap thirdBitmap;
	String thirdGravatarUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// An explicit intent extra wins, and the type stored in IMApplication is used only when
		// the extra is absent.
		loginType = getIntent().getIntExtra(PARAM_LOGIN_TYPE, -1);
		if (loginType == -1) {
			loginType = IMApplication.getRegisterType();
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vert_login);
		setPageTitle("编辑基本资料");

		mGravatar = (ImageView) findViewById(R.id.gravatar);
		mNickNameView = (EditText) findViewById(R.id.editNickName);
		mContinueBtn = (Button) findViewById(R.id.continue_info);
		mStartApp = (Button) findViewById(R.id.startApp);
		mContinueBtn.setOnClickListener(this);
		mStartApp.setOnClickListener(this);

		mGravatar.setImageResource(R.drawable.ic_user_head_default);

		// Only the QQ, Weibo and LOGIN_TYPE_WEIXIN types prefill anything; LOGIN_TYPE_HANDS and
		// unknown types start with the default avatar and an empty name.
		if (loginType == LOGIN_TYPE_QQ) {
			initLoginQQ();
		} else if (loginType == LOGIN_TYPE_WEIBO) {
			initLoginWeibo();
		} else if (loginType == LOGIN_TYPE_WEIXIN) {
			loadNameAndIMGFromIntent();
		}

		mGravatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is closed before the bottom-anchored picker popup is shown.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mNickNameView.getWindowToken(), 0);
				showMenuPup();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Confirming runs the default back behaviour and reopens LoginActivity with KEY_NO_ANIM,
		// the extra AnimLoginActivity checks to show its login view without the splash.
		DialogUtils.showDialog("确定要放弃注册？", "您已经创建了账号，还差一点就完成注册了！要确定放弃吗？", true, "放弃", new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityVertLogin.super.onBackPressed();
				Intent intent = new Intent(ActivityVertLogin.this, LoginActivity.class);
				intent.putExtra(AnimLoginActivity.KEY_NO_ANIM, true);
				startActivity(intent);
			}
		}, this, false, false, true);
	}

	@Override
	public void onClick(final View v) {
		String url = thirdGravatarUrl;
		// Checks run in order. A name of fewer than 2 characters is rejected first. When loginType
		// is -1, or no third-party avatar URL is known, a non-empty local avatar file is required.
		if (mNickNameView.getText().toString().length() < 2) {
			ToastUtil.show(IMApplication.getContext(), "名字必须在2-15个字");
			return;
		} else if ((loginType == -1 || TextUtils.isEmpty(url))
				&& (mTargetFileUri == null || !new File(mTargetFileUri.getEncodedPath()).exists() || new File(mTargetFileUri
						.getEncodedPath()).length() < 1)) {
			ToastUtil.show(IMApplication.getContext(), "请设置你的头像");
			return;
		} else if (mTargetFileUri != null && new File(mTargetFileUri.getEncodedPath()).exists()
				&& new File(mTargetFileUri.getEncodedPath()).length() > 0) {
			// A non-empty local file takes priority, so it is uploaded even when a third-party URL
			// also exists.
			url = mTargetFileUri.getEncodedPath();
		} else if (!TextUtils.isEmpty(url)) {
			// With only a URL, a null bitmap means the download is still running or has failed,
			// and submission is refused.
			if (thirdBitmap == null) {
				ToastUtil.show(IMApplication.getContext(), "请等待头像加载完毕");
				return;
			}
			// The request uploads a File, so the bitmap is re-encoded as a JPEG at quality 100
			// into a time-stamped file in the image directory.
			url = FileUtils.createFile(FilesCommon.getImageDir() + File.separator + "tmp" + System.currentTimeMillis() + ".jpg").getPath();
			try {
				thirdBitmap.compress(CompressFormat.JPEG, 100, new FileOutputStream(new File(url)));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		// The register.saveAvatarName request carries the nickname plus the avatar File under
		// img_url, and the catch handles the checked FileNotFoundException from that setup.
		try {
			showLoadingDialog(R.string.data_loading);
			JsonNormalPost jsonNormalPost = new JsonNormalPost("register.saveAvatarName", new Pair<String, String>("nickname", mNickNameView.getText().toString()));
			jsonNormalPost.getParams().put("img_url", new File(url));
			jsonNormalPost.sendRequest(new IMJsonHttpHandler() {
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(String json) {
					super.onSuccess(json);
					BaseJsonMode mode = JsonUtils.string2Obj(json, BaseJsonMode.class);
					// Both 200 and 0 count as success; any other code shows the server's msg and
					// keeps the user on this screen.
					if (mode.code == 200 || mode.code == 0) {

						// 存储用户信息
						LoginActivity.LoginUser user = JsonUtils.string2Obj(json, LoginActivity.LoginUser.class);
						// The parsed user is saved through IMApplication and then, after
						// DBUtils.initDB, inserted or updated in the local user table.
						IMApplication.saveUserId(user.userId);
						IMApplication.saveUserNickName(user.nickName);
						IMApplication.saveUserImgUrl(user.imgUrl);
						IMApplication.saveLoginState(true);
						DBUtils.initDB();
						UserDao userDao = new UserDao(ActivityVertLogin.this);
						userDao.insertOrUpdate(user);
						// 存储用户信息end

						dismissLoadingDialog();
						IMApplication.saveUserInfoRegisterState(false);
						IMApplication.saveUserInfoState(true);
						IMApplication.clearRegisterType();
						Intent intent = new Intent();
						if (user != null) {
							IMApplication.saveUserInfoState(true);

							// The pressed view decides the route: continue_info goes to
							// UserInfoAddActivity and forwards whichever of the tongjiType,
							// thirdToken, gender and brief extras this screen received.
							if (v.getId() == R.id.continue_info) {
								intent.setClass(ActivityVertLogin.this, UserInfoAddActivity.class);
								if (getIntent().hasExtra("tongjiType")) {
									intent.putExtra("tongjiType", getIntent().getIntExtra("tongjiType", 2));
								}
								if (getIntent().hasExtra("thirdToken")) {
									intent.putExtra("thirdToken", getIntent().getStringExtra("thirdToken"));
								}
								if (getIntent().hasExtra("gender")) {
									intent.putExtra("gender", getIntent().getLongExtra("gender", 1));
								}
								if (getIntent().hasExtra("brief")) {
									intent.putExtra("brief", getIntent().getStringExtra("brief"));
								}
							} else if (v.getId() == R.id.startApp) {
								// startApp opens HomeActivity at tab index 2. The register
								// statistic code follows tongjiType: 7 sends 21, 11 sends 22, 25
								// sends 28, a missing extra sends 20, and any other value sends
								// nothing.
								intent.setClass(ActivityVertLogin.this, HomeActivity.class);
								intent.putExtra("isRegister", true);
								intent.putExtra("tabIndex", 2);

								if (getIntent().hasExtra("tongjiType")) {
									if (getIntent().getIntExtra("tongjiType", -1) == 7) {
										IMTongjiUtils.sendRequestAppRegister(21);
									} else if (getIntent().getIntExtra("tongjiType", -1) == 11) {
										IMTongjiUtils.sendRequestAppRegister(22);
									} else if (getIntent().getIntExtra("tongjiType", -1) == 25) {
										IMTongjiUtils.sendRequestAppRegister(28);
									}
								} else {
									IMTongjiUtils.sendRequestAppRegister(20);
								}
							}
							startActivity(intent);

							// Both routes start LoginServer and then finish this screen.
							startService(new Intent(ActivityVertLogin.this, LoginServer.class));
							finish();
						}
					} else {
						dismissLoadingDialog();
						ToastUtil.show(IMApplication.getContext(), mode.msg);
					}
				}

				@Override
				public void onFailure(int statusCode, String json) {
					// Every failure, whatever its status code, shows the same timeout toast.
					super.onFailure(statusCode, json);
					dismissLoadingDialog();
					ToastUtil.show(IMApplication.getContext(), "网络连接超时，请稍后再试");
				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The popup is built once and reused; each button dismisses it before calling openCamera or
	 * openGallery.
	 */
	void showMenuPup() {
		if (mMenu == null) {
			mMenu = new SelectPicPopupWindow(this, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.btn_take_photo) {
						mMenu.dismiss();
						openCamera();
					} else if (v.getId() == R.id.btn_pick_photo) {
						mMenu.dismiss();
						openGallery();
					}
				}
			});
		}
		mMenu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * The name is shown immediately and the avatar loads asynchronously. If loading fails, the
	 * default image returns and thirdBitmap stays null, so a later submit that has only the URL is
	 * refused.
	 */
	private void loadNameAndIMG(String nickName, String imgUrl) {
		mNickNameView.setText(nickName);
		IMApplication.loadImage(imgUrl, mGravatar, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				dismissLoadingDialog();
				mGravatar.setImageResource(R.drawable.ic_user_head_default);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				thirdBitmap = loadedImage;
				dismissLoadingDialog();
				// Avatar is ready, so submit right away and enter the app
				onClick(mStartApp);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

	/**
	 * Intent extras take precedence. The Weibo users API is queried with the saved access token
	 * only when the extras give no nickname and a weibo_uid extra, parsed as a long, is present.
	 */
	void initLoginWeibo() {
		if (loadNameAndIMGFromIntent()) {
		} else {
			if (getIntent().hasExtra(PARAM_LOGIN_WEIBO_UID)) {
				showLoadingDialog(R.string.data_loading);
				Log.i(TAG, "ActivityVertLogin------>" + "新浪微博,调试信息");
				UsersAPI mUsersAPI = new UsersAPI(AccessTokenKeeper.readAccessToken(this));
				mUsersAPI.show(Long.parseLong(getIntent().getStringExtra(PARAM_LOGIN_WEIBO_UID)), new RequestListener() {

					@Override
					public void onIOException(IOException e) {
						e.printStackTrace();
						dismissLoadingDialog();
					}

					@Override
					public void onError(WeiboException e) {
						e.printStackTrace();
						dismissLoadingDialog();
					}

					@Override
					public void onComplete(String s) {
						Log.i(TAG, "ActivityVertLogin------>" + "新浪微博,调试信息" + s);
						// The result goes through handler so that views are updated on the thread
						// handler is bound to.
						Message msg = new Message();
						msg.what = WEIBO_INFO;
						msg.obj = s;
						handler.sendMessage(msg);
					}

					@Override
					public void onComplete4binary(ByteArrayOutputStream responseOS) {
					}
				});
			}
		}
	}

	/**
	 * Uses the same fallback as Weibo: it reuses LoginActivity.mQQAuth, creating it if still null,
	 * and requests user info with its token. An error or a cancel only closes the loading dialog.
	 */
	void initLoginQQ() {
		if (loadNameAndIMGFromIntent()) {
		} else {
			if (LoginActivity.mQQAuth == null) {
				LoginActivity.mQQAuth = QQAuth.createInstance("101021353", IMApplication.getContext());
			}
			UserInfo mUserInfo = new UserInfo(this, LoginActivity.mQQAuth.getQQToken());
			showLoadingDialog(R.string.data_loading);

			mUserInfo.getUserInfo(new IUiListener() {
				@Override
				public void onComplete(Object o) {
					Log.e("调试信息", o.toString());
					Message msg = new Message();
					msg.what = QQ_INFO;
					msg.obj = o;
					handler.sendMessage(msg);
				}

				@Override
				public void onError(UiError uiError) {
					Log.e("错误信息", uiError.errorDetail);
					dismissLoadingDialog();
				}

				@Override
				public void onCancel() {
					Log.e("取消了当前的登录操作", "取消了当前的登录操作");
					dismissLoadingDialog();
				}
			});
		}
	}

	/**
	 * Reads the nickname and avatar URL extras and starts loading them when the nickname is
	 * non-empty. The result follows the nickname alone, because the URL test leaves flag
	 * unchanged; thirdGravatarUrl is overwritten even when the result is false.
	 */
	boolean loadNameAndIMGFromIntent() {
		boolean flag = false;
		String nickName = getIntent().getStringExtra(PARAM_LOGIN_NICKNAME);
		thirdGravatarUrl = getIntent().getStringExtra(PARAM_LOGIN_IMGURL);
		if (!TextUtils.isEmpty(nickName)) {
			flag = true;
		}
		if (!TextUtils.isEmpty(thirdGravatarUrl)) {
			flag &= true;
		}
		if (flag) {
			loadNameAndIMG(nickName, thirdGravatarUrl);
		}
		return flag;
	}

	/**
	 * Message codes for handler: QQ_INFO carries the QQ user-info object and WEIBO_INFO the Weibo
	 * JSON string.
	 */
	public static final int QQ_INFO = 0x2222;
	public static final int WEIBO_INFO = 0x4444;
	/**
	 * Built without a Looper argument, so it binds to the thread constructing the activity. A
	 * message with any other what value still calls loadNameAndIMG, with an empty name and the
	 * current URL.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String nickName = "";
			// QQ data supplies nickname and figureurl_qq_2, while Weibo data supplies screen_name
			// and avatar_large.
			if (msg.what == QQ_INFO) {
				Map<String, Object> maps = JsonUtils.string2Map(msg.obj.toString());
				nickName = MapUtils.getStringValue(maps, "nickname");
				thirdGravatarUrl = MapUtils.getStringValue(maps, "figureurl_qq_2");
			} else if (msg.what == WEIBO_INFO) {
				Map<String, Object> maps = JsonUtils.string2Map(msg.obj.toString());
				nickName = MapUtils.getStringValue(maps, "screen_name");
				thirdGravatarUrl = MapUtils.getStringValue(maps, "avatar_large");
			}
			Log.i(TAG, "ActivityVertLogin------>" + nickName + "," + thirdGravatarUrl);
			loadNameAndIMG(nickName, thirdGravatarUrl);
		}
	};

	/**
	 * Gives the base image selector its root view; getImageView gives it the avatar view to
	 * update.
	 */
	@Override
	protected View getRootView() {
		return getWindow().getDecorView();
	}

	@Override
	protected ImageView getImageView() {
		return mGravatar;
	}
}
