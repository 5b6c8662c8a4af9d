/*
 * Sends GET and POST requests through one shared asynchronous client, joining each relative path
 * to the API base URL, or using the other base URL alone when the path is empty. After each
 * request is handed to the client, the full URL with its query string is stored on the handler.
 */
package com.evvilio.common.data;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.apache.http.client.HttpClient;

public class BaseHttpClient {

	public static final String BASE_URL_API = "http://www.sample-app.example/api/";
	public static final String BASE_URL_APT = "http://app.sample-app.example/";
	private static final String TAG = HttpClient.class.getSimpleName();
	/**
	 * Every request goes through this one client, which getClient also returns, so a setting
	 * changed there applies to all later calls.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	static {
		// 11000 milliseconds, set in the static initializer so it is in place before any request
		// is sent.
		client.setTimeout(11000);
	}

	public static void get(String url, RequestParams params,
			BaseJsonHttpHandler handler) {
		Log.i(TAG, "get()--->params="
				+ (params == null ? "" : params.toString()));
		client.get(getAbsoluteUrl(url), params, handler);
		if (handler != null) {
			handler.setUrl(getUrl(url, params));
		}
	}

	public static void post(String url, RequestParams params,
			BaseJsonHttpHandler handler) {
		Log.i(TAG, "post()--->params="
				+ (params == null ? "" : params.toString()));
		client.post(getAbsoluteUrl(url), params, handler);
		if (handler != null) {
			handler.setUrl(getUrl(url, params));
		}
	}

	/**
	 * A null or empty path gives the bare base URL; "user/info" gives the API base followed by
	 * "user/info".
	 */
	private static String getAbsoluteUrl(String relativeUrl) {
		String url = "";
		if (TextUtils.isEmpty(relativeUrl)) {
			url = BASE_URL_APT;
		} else {
			url = BASE_URL_API + relativeUrl;
		}

		Log.i("PartnerHttpClient", "getAbsoluteUrl()---> url=" + url);
		return url;
	}

	public static AsyncHttpClient getClient() {
		return client;
	}

	/**
	 * Produces the same string BaseService.getUrl builds for the same path and params, the string
	 * whose MD5 names the cache file that loadLocal reads.
	 */
	private static String getUrl(String url, RequestParams params) {
		return getAbsoluteUrl(url) + "?"
				+ (params == null ? "" : params.toString());
	}
}
