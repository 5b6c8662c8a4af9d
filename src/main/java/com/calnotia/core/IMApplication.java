/*
 * Holds process-wide setup and shared state for the app. onCreate stores the application context,
 * computes a 48dp title height and, when an SD card or a usable network is found, installs the
 * crash handler, configures the image loader and reads the channel from manifest meta-data;
 * otherwise it shows a toast and exits. Most other static methods read or write one preference key
 * through getContext(), so they depend on onCreate having set mCtx first. sendRequestInit fetches
 * the init JSON, then initDBData parses it and rewrites users and chats inside one ORMLite
 * transaction, while clearCache and reLogin reset the stored login values and return to
 * LoginActivity.
 */
package com.calnotia.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.widget.ImageView;

import com.baidu.frontia.FrontiaApplication;
import com.google.gson.annotations.SerializedName;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.login.LoginActivity;
import com.calnotia.core.data.IMReqeustParams;
import com.calnotia.core.db.OrmHelper;
import com.calnotia.core.db.dao.ChatDao;
import com.calnotia.core.db.dao.MessageDao;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.db.model.ChatInfo;
import com.calnotia.core.db.model.MessageInfo;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.calnotia.core.http.json.JsonCommonInit;
import com.calnotia.core.utils.DBUtils;
import com.calnotia.core.utils.HandKeyUtil;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.evvilio.common.SecurePreferences;
import com.evvilio.common.utils.DeviceUtils;
import com.evvilio.common.utils.DigitalUtils;
import com.evvilio.common.utils.JsonUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.SDCardUtils;
import com.evvilio.common.utils.SharedPreferencesUtils;
import com.evvilio.common.utils.ToastUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class IMApplication extends FrontiaApplication {

	/**
	 * Title bar height in pixels; it stays 0 until onCreate converts 48dp with the screen density,
	 * for example 48 × 3.0 = 144 px on a density-3 screen.
	 */
	public static int TITLE_HEIGH = 0;
	public static int LAST_GENTER = -1;
	private static final String TAG = IMApplication.class.getSimpleName();

	/**
	 * Created when the class is first loaded; a Handler built without a Looper argument binds to
	 * the looper of the thread that creates it.
	 */
	public static Handler AppHandler = new Handler();
	/**
	 * Set in onCreate and returned by getContext(); the preference helpers and getDeviceInfoMap
	 * use it, so calling them before onCreate runs passes a null context.
	 */
	private static Context mCtx;

	/**
	 * Built in initImageLoader with memory and disc caching turned on; both loadImage overloads
	 * pass it, so it stays null if onCreate took the exit branch and skipped initImageLoader.
	 */
	private static DisplayImageOptions mOptions;

	/**
	 * Returns the code last given to setWeiXinCode; it is kept only in this static field, so it is
	 * null again after the process restarts.
	 */
	public static String getWeiXinCode() {
		return WeiXinCode;
	}

	public static void setWeiXinCode(String weiXinCode) {
		WeiXinCode = weiXinCode;
	}

	private static String WeiXinCode;

	public IMApplication() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first because getContext(), used on the next line and by every helper below,
		// just returns this field.
		mCtx = this;
		TITLE_HEIGH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
				getContext().getResources().getDisplayMetrics());
		// Setup runs if either check passes; only when the SD card check and the network check
		// both fail does the app toast and exit.
		if (SDCardUtils.checkSDCard() || NetUtils.isNetworkWell(mCtx)) {
			IMCrashHandler crashHandler = IMCrashHandler.getInstance();
			// init saves the current default handler and then installs this handler for all
			// threads.
			crashHandler.init(mCtx);

			initImageLoader(this);
			try {
				ApplicationInfo info = getPackageManager()
						.getApplicationInfo(getPackageName(),
								PackageManager.GET_META_DATA);
				// metaData is the manifest's meta-data Bundle for the application; the
				// CALNOTIA_CHANNEL entry becomes the global channel value.
				Channel.CHANNEL = info.metaData.getString("CALNOTIA_CHANNEL");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			ToastUtil.show(mCtx, R.string.please_insert_one_sdcard);
			BaseActivity.exit();
		}
	}
	
	

	public static Context getContext() {
		return mCtx;
	}
	
	/**
	 * Resets stored login data on logout: auth code, user id, nickname and avatar URL in the
	 * secure store, plus the login, registration and completion flags. The register type key is
	 * removed, so getRegisterType falls back to -1. The login user name, account and hand keys are
	 * left as they are.
	 */
	public static void clearCache(){
		// 退出.
		saveAuthCode("");
		saveLoginState(false);
		saveUserId(0);// 用户id.
		clearRegisterType();// 注册方式.
		saveUserInfoRegisterState(false);// 用户是否完善信息

		saveUserImgUrl("");// 小头像.
		saveUserNickName("");// 用户昵称.
		saveUserInfoState(false);// 用户信息
	}

	// 是否需要发现界面topThree,URL
	private static final String topThree = "topThree";

	/**
	 * Each private key constant in this class is the stored preference name, so renaming one makes
	 * values saved under the old name unreadable; this pair keeps a plain string.
	 */
	public static final void saveFindNeedTopThree(String State) {
		SharedPreferencesUtils
				.saveStringValue(getContext(), topThree, State);
	}

	public static final String getFindNeedTopThree() {
		return SharedPreferencesUtils.getStringValue(getContext(),
				topThree);
	}

	// 是否需要发现界面的弹窗提醒
	private static final String NeedDialogDays = "NeedDialogDays";

	public static final void saveNeedDialogDays(int State) {
		SharedPreferencesUtils.saveIntValue(getContext(), NeedDialogDays,
				State);
	}

	/**
	 * Defaults to 0; initDBData writes this value only when the server sends a positive
	 * elastic_panel_times.
	 */
	public static final int getNeedDialogDays() {
		return SharedPreferencesUtils.getIntValue(getContext(), NeedDialogDays,
				0);
	}

	// 发现项目热门关键词
	private static final String ProjectHotTopKeyWord = "ProjectHotTopKeyWord";

	public static final void saveProjectHotTopKeyWord(String State) {
		SharedPreferencesUtils.saveStringValue(getContext(),
				ProjectHotTopKeyWord, State);
	}

	public static final String getProjectHotTopKeyWord() {
		return SharedPreferencesUtils.getStringValue(getContext(),
				ProjectHotTopKeyWord);
	}

	// 发现项目上次点击的关键词
	private static final String ProjectLastTopKeyWord = "ProjectLastTopKeyWord";

	public static final void saveProjectLastTopKeyWord(String State) {
		SharedPreferencesUtils.saveStringValue(getContext(),
				ProjectLastTopKeyWord, State);
	}

	public static final String getProjectLastTopKeyWord() {
		return SharedPreferencesUtils.getStringValue(getContext(),
				ProjectLastTopKeyWord);
	}

	// 发现用户热门关键词
	private static final String UserHotTopKeyWord = "UserHotTopKeyWord";

	public static final void saveUserHotTopKeyWord(String State) {
		SharedPreferencesUtils.saveStringValue(getContext(),
				UserHotTopKeyWord, State);
	}

	public static final String getUserHotTopKeyWord() {
		return SharedPreferencesUtils.getStringValue(getContext(),
				UserHotTopKeyWord);
	}

	// 发现用户上次点击的关键词
	private static final String UserLastTopKeyWord = "UserLastTopKeyWord";

	public static final void saveUserLastTopKeyWord(String State) {
		SharedPreferencesUtils.saveStringValue(getContext(),
				UserLastTopKeyWord, State);
	}

	public static final String getUserLastTopKeyWord() {
		return SharedPreferencesUtils.getStringValue(getContext(),
				UserLastTopKeyWord);
	}

	// 用户信息页面技能标签提醒
	private static final String UserSkillTips = "UserSkillTips";

	/**
	 * The guide, tips and animation flags from here on all read false until the matching save
	 * method stores true.
	 */
	public static final void saveUserSkillTips(boolean State) {
		SharedPreferencesUtils.saveBooleanValue(getContext(), UserSkillTips,
				State);
	}

	public static final boolean getUserSkillTips() {
		return SharedPreferencesUtils.getBooleanValue(getContext(),
				UserSkillTips, false);
	}

	// 其他用户信息页面技能标签提醒
	private static final String OtherUserSkillTips = "OtherUserSkillTips";

	public static final void saveOtherUserSkillTips(boolean State) {
		SharedPreferencesUtils.saveBooleanValue(getContext(),
				OtherUserSkillTips, State);
	}

	public static final boolean getOtherUserSkillTips() {
		return SharedPreferencesUtils.getBooleanValue(getContext(),
				OtherUserSkillTips, false);
	}

	// 动态页面提醒
	private static final String TrendGuide = "TrendGuide";

	public static final void saveTrendGuide(boolean State) {
		SharedPreferencesUtils
				.saveBooleanValue(getContext(), TrendGuide, State);
	}

	public static final boolean getTrendGuide() {
		return SharedPreferencesUtils.getBooleanValue(getContext(), TrendGuide,
				false);
	}

	// 扫一扫页面提醒
	private static final String ScanGuide = "ScanGuide";

	public static final void saveScanGuide(boolean State) {
		SharedPreferencesUtils.saveBooleanValue(getContext(), ScanGuide, State);
	}

	public static final boolean getScanGuide() {
		return SharedPreferencesUtils.getBooleanValue(getContext(), ScanGuide,
				false);
	}

	// 邀请页面提醒
	private static final String SearchUserGuide = "SearchUserGuide";

	public static final void saveSearchUserGuide(boolean State) {
		SharedPreferencesUtils.saveBooleanValue(getContext(), SearchUserGuide,
				State);
	}

	public static final boolean getSearchUserGuide() {
		return SharedPreferencesUtils.getBooleanValue(getContext(),
				SearchUserGuide, false);
	}

	// 发现项目页面提醒
	private static final String ProjectGuide = "ProjectGuide";

	public static final void saveProjectGuide(boolean State) {
		SharedPreferencesUtils.saveBooleanValue(getContext(), ProjectGuide,
				State);
	}

	public static final boolean getProjectGuide() {
		return SharedPreferencesUtils.getBooleanValue(getContext(),
				ProjectGuide, false);
	}

	// 发现项目-》找人 页面提醒
	private static final String ProjectNeedGuide = "ProjectNeedGuide";

	public static final void saveProjectNeedGuide(boolean State) {
		SharedPreferencesUtils.saveBooleanValue(getContext(), ProjectNeedGuide,
				State);
	}

	public static final boolean getProjectNeedGuide() {
		return SharedPreferencesUtils.getBooleanValue(getContext(),
				ProjectNeedGuide, false);
	}

	// 到个人信息界面
	private static final String UserInfo = "UserInfo";

	/**
	 * The String constant named UserInfo does not clash with the imported UserInfo model:
	 * UserInfo.class in initDBData is a class literal, which always names the type.
	 */
	public static final String getUserInfo() {
		return SharedPreferencesUtils.getStringValue(getContext(), UserInfo);
	}

	public static final void saveUserInfo(String User) {
		SharedPreferencesUtils.saveStringValue(getContext(), UserInfo, User);
	}

	// 记录登录的用户名
	private static final String loginUser = "loginUser";

	public static void saveLoginUser(String User) {
		SharedPreferencesUtils.saveStringValue(getContext(), loginUser, User);
	}

	public static final String getLoginUser() {
		return SharedPreferencesUtils.getStringValue(getContext(), loginUser);
	}

	// 发现页面提醒
	private static final String DiscoverGuide = "DiscoverGuide";

	public static final void saveDiscoverGuide(boolean State) {
		SharedPreferencesUtils.saveBooleanValue(getContext(), DiscoverGuide,
				State);
	}

	public static final boolean getDiscoverGuide() {
		return SharedPreferencesUtils.getBooleanValue(getContext(),
				DiscoverGuide, false);
	}

	// 设置页面提醒
	private static final String SettingGuide = "SettingGuide";

	public static final void saveSettingGuide(boolean State) {
		SharedPreferencesUtils.saveBooleanValue(getContext(), SettingGuide,
				State);
	}

	public static final boolean getSettingGuide() {
		return SharedPreferencesUtils.getBooleanValue(getContext(),
				SettingGuide, false);
	}

	// 用户信息页面动画提醒
	private static final String UserSplashAnim = "UserSplashAnim";

	public static final void saveUserSplashAnim(boolean State) {
		SharedPreferencesUtils.saveBooleanValue(getContext(), UserSplashAnim,
				State);
	}

	public static final boolean getUserSplashAnim() {
		return SharedPreferencesUtils.getBooleanValue(getContext(),
				UserSplashAnim, false);
	}

	// 其他用户信息页面动画提醒
	private static final String OtherUserSplashAnim = "OtherUserSplashAnim";

	public static final void saveOtherUserSplashAnim(boolean State) {
		SharedPreferencesUtils.saveBooleanValue(getContext(),
				OtherUserSplashAnim, State);
	}

	public static final boolean getOtherUserSplashAnim() {
		return SharedPreferencesUtils.getBooleanValue(getContext(),
				OtherUserSplashAnim, false);
	}

	// 记录上一次app退出的时间
	private static final String LastPauseTime = "LastPauseTime";

	/**
	 * Stored as a long under LastPauseTime and read back unchanged by getLastPauseTime.
	 */
	public static final void saveLastPauseTime(long Time) {
		SharedPreferencesUtils.saveLongValue(getContext(), LastPauseTime, Time);
	}

	public static final long getLastPauseTime() {
		return SharedPreferencesUtils.getLongValue(getContext(), LastPauseTime);
	}

	/**
	 * Sends the init request with setSync(true); on success it runs DBUtils.upgrade, then
	 * initDBData, and only after both finish calls initSuccessed. A null listener is allowed, and
	 * the listener is never called from any other path here.
	 */
	public void sendRequestInit(final IInitLisenter lisenter, String title) {
		new JsonCommonInit().setSync(true).sendRequest(
				new IMJsonHttpHandler() {
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						DBUtils.upgrade();
						initDBData(content);
						if (lisenter != null) {
							lisenter.initSuccessed();
						}
					}
				});
	}

	/**
	 * Parses the body into Response; a body that does not parse, or one without a data object,
	 * changes nothing. A positive elastic_panel_times overwrites the dialog-days preference, while
	 * 0 or less leaves the old value.
	 */
	private void initDBData(String result) {
		Response response = JsonUtils.string2Obj(result, Response.class);
		if (response != null && response.data != null) {
			final Data data = response.data;
			if(data.elastic_panel_times > 0) {
				saveNeedDialogDays(data.elastic_panel_times);
			}
			
			if (data != null) {
				OrmHelper ormHelper = OrmHelper.getInstance();
				final ConnectionSource connectionSource = ormHelper
						.getConnectionSource();
				try {
					// Clearing the UserInfo table and writing the new rows run in one
					// callInTransaction, which commits only when call() returns normally; an
					// exception rolls the transaction back and arrives here as a SQLException that
					// is only logged.
					TransactionManager.callInTransaction(connectionSource,
							new Callable<Void>() {
								@Override
								public Void call() throws Exception {
									TableUtils.clearTable(connectionSource,
											UserInfo.class);
									update2DB(data);
									return null;
								}
							});
				} catch (SQLException e) {
					Log.e(TAG, "close", e);
					e.printStackTrace();
				} finally {
					try {
						connectionSource.close();
					} catch (SQLException e) {
						Log.e(TAG, "close", e);
					}
					ormHelper.close();
				}
			}
		}
	}

	/**
	 * Merges local state into the server's chat list before saving it. For each chat, the preview
	 * text and time come from the message that getLastMessageInfoByChatId returns, and delState is
	 * copied from the row already stored, so re-saving the server copy keeps the local value. Null
	 * entries are skipped while merging.
	 */
	private void update2DB(Data data) {
		if (data != null) {
			// 更新chat信息.
			if (data.chatInfos != null) {
				MessageDao messageDao = new MessageDao(mCtx);
				List<ChatInfo> chatInfos = data.chatInfos;
				{
					ChatDao chatDao = new ChatDao(getContext());
					for (ChatInfo chat : chatInfos) {
						if (chat != null) {
							MessageInfo messageInfo = messageDao
									.getLastMessageInfoByChatId(chat.chatId);
							if (messageInfo != null) {
								// 类型3为图片消息
								chat.lastMsg = messageInfo.type == 3 ? "图片"
										: messageInfo.message;
								chat.lastMsgUpdateTimes = messageInfo.dateLine;
							}

							// A chat with no stored row keeps whatever delState came from the
							// JSON.
							ChatInfo old = chatDao.getChatInfoById(chat.chatId);
							if (old != null) {
								chat.delState = old.delState;
							}
						}
					}
					// The whole list is written in one call after every entry has been merged.
					chatDao.insertOrUpdate(data.chatInfos);
				}
			}

			// 更新用户数据.
			{
				// Friends and other users are joined into one list, friends first, and written
				// with one insertOrUpdate; either list may be null. Because initDBData emptied the
				// UserInfo table in the same transaction, the table afterwards holds the users
				// from this response.
				UserDao ud = new UserDao(getContext());
				List<UserInfo> userInfos = new ArrayList<UserInfo>();
				if (data.friendInfos != null) {
					userInfos.addAll(data.friendInfos);
				}

				if (data.otherInfos != null) {
					userInfos.addAll(data.otherInfos);
				}
				ud.insertOrUpdate(userInfos);
			}
		}
	}

	/**
	 * Callback for sendRequestInit, run after the database has been updated.
	 */
	public interface IInitLisenter {
		public void initSuccessed();
	}

	/**
	 * Gson targets for the init JSON; the SerializedName values are the server's key names.
	 */
	private class Response {
		public Data data;
	}

	private class Data {
		@SerializedName("pm_list")
		public List<ChatInfo> chatInfos;
		@SerializedName("my_friends")
		public List<UserInfo> friendInfos;
		@SerializedName("other_friends")
		public List<UserInfo> otherInfos;
		/**
		 * A primitive int, so a missing key leaves it 0, which initDBData treats as no update.
		 */
		@SerializedName("elastic_panel_times")
		public int elastic_panel_times;
	}

	private void initImageLoader(Context context) {
		context.getResources().getDisplayMetrics();
		// Keeps decoded bitmaps in memory at up to 480x800, caches images on disc as PNG at
		// quality 60 within 480x800 with MD5-based file names, and loads the most recently queued
		// image first (LIFO). denyCacheImageMultipleSizesInMemory keeps one size of each image in
		// memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.memoryCacheExtraOptions(480, 800)
				.discCacheExtraOptions(480, 800, Bitmap.CompressFormat.PNG, 60,
						null).threadPriority(5)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
		// The shared display options that both loadImage overloads pass to displayImage.
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();

	}

	/**
	 * Generates a key pair, saves pair.first under next_session_hand_key, where getHandAuthKey
	 * reads it, and returns pair.second. Each call replaces the stored value, so getHandAuthKey
	 * always reflects the latest call.
	 */
	public static final String getHandSessionKey() {
		Pair<String, String> pair = HandKeyUtil.generateHandSessionKey();
		SharedPreferencesUtils.saveStringValue(getContext(),
				"next_session_hand_key", pair.first);
		return pair.second;
	}

	public static final String getHandAuthKey() {
		return SharedPreferencesUtils.getStringValue(getContext(),
				"next_session_hand_key");
	}

	/**
	 * Reads session_hand_key, which only saveHandToke writes; it is a separate key from the
	 * next_session_hand_key used by the two methods above.
	 */
	public static final String getHandToken() {
		return SharedPreferencesUtils.getStringValue(getContext(),
				"session_hand_key");
	}

	public static final void saveHandToke(String token) {
		SharedPreferencesUtils.saveStringValue(getContext(),
				"session_hand_key", token);
	}

	/**
	 * Needs ImageLoader to have been initialized by initImageLoader during onCreate before
	 * displayImage can be used.
	 */
	public static void loadImage(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView, mOptions);
	}

	public static void loadImage(String url, ImageView imageView,
			ImageLoadingListener loadingListener) {
		ImageLoader.getInstance().displayImage(url, imageView, mOptions,
				loadingListener);
	}

	// ------App登录状态------
	public static final String KEY_LOGIN_STATE = "isLogined";

	public static void saveLoginState(boolean state) {
		SharedPreferencesUtils.saveBooleanValue(getContext(), KEY_LOGIN_STATE,
				state);
	}

	public static boolean isLogined() {
		return SharedPreferencesUtils.getBooleanValue(getContext(),
				KEY_LOGIN_STATE, false);
	}

	public static final String KEY_USER_ID = "user_id";

	/**
	 * The secure store is written with strings here, so the id is saved as decimal text (12345
	 * becomes "12345") and getUserId_2 turns it back into a long with DigitalUtils.convertToLong.
	 */
	public static void saveUserId(long userId) {
		getSecurePreferences(getContext()).put(KEY_USER_ID, userId + "");
	}

	public static long getUserId_2() {
		String userId = getSecurePreferences(getContext()).getString(KEY_USER_ID);
		return DigitalUtils.convertToLong(userId);
	}

	public static final String KEY_USER_NICK_NAME = "nick_name";

	public static void saveUserNickName(String nickName) {
		getSecurePreferences(getContext()).put(KEY_USER_NICK_NAME,
				nickName);
	}

	public static String getUserNickName() {
		return getSecurePreferences(getContext()).getString(
				KEY_USER_NICK_NAME);
	}

	public static final String KEY_USER_ACCOUNT = "account";

	public static void saveUserAccount(String value) {
		getSecurePreferences(getContext()).put(KEY_USER_ACCOUNT,
				value);
	}

	public static String getUserAccount() {
		return getSecurePreferences(getContext()).getString(
				KEY_USER_ACCOUNT);
	}

	public static final String KEY_USER_IMG = "imgUrl";

	/**
	 * 是否注册了
	 */
	public static boolean getUserInfoRegisterState() {
		return SharedPreferencesUtils.getBooleanValue(getContext(),
				"UserInfoRegisterState", false);
	}

	/**
	 * 注册成功以后，标注本地
	 */
	public static void saveUserInfoRegisterState(boolean state) {
		SharedPreferencesUtils.saveBooleanValue(getContext(),
				"UserInfoRegisterState", state);
	}

	/**
	 * 需要弹出选择dialog的时间点
	 */
	public static long getNeedChoisePanelTime() {
		return SharedPreferencesUtils.getLongValue(getContext(),
				"NeedChoisePanelTime");
	}

	/**
	 * 需要弹出选择dialog的时间点
	 */
	public static void saveNeedChoisePanelTime(long state) {
		SharedPreferencesUtils.saveLongValue(getContext(),
				"NeedChoisePanelTime", state);
	}

	/**
	 * 需要弹出选择dialog
	 */
	public static boolean getNeedChoisePanel() {
		return SharedPreferencesUtils.getBooleanValue(getContext(),
				"NeedChoisePanel", false);
	}

	/**
	 * 需要弹出选择dialog
	 */
	public static void saveNeedChoisePanel(boolean state) {
		SharedPreferencesUtils.saveBooleanValue(getContext(),
				"NeedChoisePanel", state);
	}

	/**
	 * 上次推荐的好友缓存
	 */
	public static boolean getMaybeFriendPanel() {

		return SharedPreferencesUtils.getBooleanValue(getContext(),
				"MaybeFriend", false);
	}

	/**
	 * 上次推荐的好友缓存
	 */
	public static void saveMaybeFriendPanel(boolean state) {
		SharedPreferencesUtils.saveBooleanValue(getContext(), "MaybeFriend",
				state);
	}

	/**
	 * 获取注册的方式
	 */
	public static int getRegisterType() {
		// -1 is returned when no type is stored, for example after clearRegisterType has removed
		// the key.
		return SharedPreferencesUtils.getIntValue(getContext(), "RegisterType",
				-1);
	}

	/**
	 * 保存注册的方式
	 */
	public static void saveRegisterType(int type) {
		SharedPreferencesUtils.saveIntValue(getContext(), "RegisterType", type);
	}

	public static final void clearRegisterType() {
		// Removes the key rather than writing a value, so getRegisterType returns its -1 default
		// afterwards; commit writes to storage synchronously.
		SharedPreferencesUtils.getSharedPreferences(getContext()).edit()
				.remove("RegisterType").commit();
	}

	public static void saveUserImgUrl(String value) {
		getSecurePreferences(getContext()).put(KEY_USER_IMG, value);
	}

	public static String getUserImgUrl() {
		return getSecurePreferences(getContext()).getString(KEY_USER_IMG);
	}

	private static final String PRIVATE_PREFERENCES = "private-preferences";

	private static final String PRIVATE_SECRET_KEY = "partner_secure_key";

	/**
	 * Builds a new SecurePreferences from the store-name and key constants on each call, so every
	 * secure get and put above creates its own instance.
	 */
	public static SecurePreferences getSecurePreferences(Context ctx) {
		return new SecurePreferences(ctx, PRIVATE_PREFERENCES,
				PRIVATE_SECRET_KEY, true);
	}

	public static final String KEY_AUTH_CODE = "auth_code";

	public static void saveAuthCode(String value) {
		getSecurePreferences(getContext()).put(KEY_AUTH_CODE, value);
	}

	public static String getAuthCode() {
		return getSecurePreferences(getContext()).getString(KEY_AUTH_CODE);
	}

	public static final String KEY_COMPLETION_STATE = "userInfoCompletion";

	/**
	 * 保存当前登录用户的完全信息.
	 */
	public static void saveUserInfoState(boolean state) {
		SharedPreferencesUtils.saveBooleanValue(getContext(),
				KEY_COMPLETION_STATE, state);
	}

	/**
	 * 当前登录用户是否是完整的.
	 */
	public static boolean isCompleted() {
		return SharedPreferencesUtils.getBooleanValue(getContext(),
				KEY_COMPLETION_STATE, false);
	}

	public static final String KEY_PERSSION = "settingPermisson";

	/**
	 * 保存用户权限检查状态.
	 */
	public static void savePermissonState(boolean state) {
		SharedPreferencesUtils.saveBooleanValue(getContext(), KEY_PERSSION,
				state);
	}

	/**
	 * 用户权限是否检查.
	 */
	public static boolean isPermissonChecked() {
		return SharedPreferencesUtils.getBooleanValue(getContext(),
				KEY_PERSSION, false);
	}

	/**
	 * Collects device fields as request parameters. oem, systemversion and uuid are sent as empty
	 * strings, and userid, nettype and operator are turned into strings by concatenation.
	 */
	public static IMReqeustParams getDeviceInfoMap() {
		IMReqeustParams params = new IMReqeustParams();
		params.put("oem", "");
		params.put("userid", IMApplication.getUserId_2() + "");
		params.put("deviceid", DeviceUtils.getDeviceId(mCtx));
		params.put("devicemodel", DeviceUtils.getOsVersion());
		params.put("systemversion", "");
		params.put("appversion",
				DeviceUtils.getAppVersionName(mCtx, mCtx.getPackageName()));
		params.put("macaddress", DeviceUtils.getDeviceMacAddress(mCtx));
		params.put("nettype", DeviceUtils.getNetworkType(mCtx) + "");
		params.put("operator", DeviceUtils.getServiceProvider(mCtx) + "");
		params.put("userip", DeviceUtils.getIpAddress());
		params.put("uuid", "");
		return params;
	}

	/**
	 * Clears the login data first, then starts LoginActivity from the application context. That
	 * needs FLAG_ACTIVITY_NEW_TASK because there is no calling activity, and the intent carries
	 * no_anim=true as an extra.
	 */
	public static void reLogin() {
		clearCache();
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(getContext(), LoginActivity.class);
		intent.putExtra("no_anim", true);
		getContext().startActivity(intent);
	}
}
