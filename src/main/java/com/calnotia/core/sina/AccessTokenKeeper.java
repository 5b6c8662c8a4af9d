/*
 * Keeps one Weibo sign-in (uid, token and expiry time) in a private preferences file:
 * writeAccessToken after a sign-in, readAccessToken before a request, clear on sign-out. A null
 * context makes each call do nothing, and reading then gives an empty token.
 */
package com.calnotia.core.sina;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 把新浪微博的Oauth2AccessToken保存在SharedPreferences中
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "com_calnotia_core_sina";

	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_TIME = "expires_time";

	/**
	 * 保存Token
	 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		if (null == context || null == token) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_UID, token.getUid());
		editor.putString(KEY_ACCESS_TOKEN, token.getToken());
		editor.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
		// commit writes synchronously, so a read right after this call sees the new token.
		editor.commit();
	}

	/**
	 * 读取Token, 从不返回null: 没有保存过时uid和token都为空串
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		if (null == context) {
			return token;
		}
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		token.setUid(pref.getString(KEY_UID, ""));
		token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
		// A missing expiry reads as 0, so a token that was never saved counts as long expired.
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
		return token;
	}

	/**
	 * 清空Token
	 */
	public static void clear(Context context) {
		if (null == context) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Removes every key in this preferences file, not only the three written above.
		editor.clear();
		editor.commit();
	}
}
