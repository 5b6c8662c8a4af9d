/*
 * Sends statistics events (app starts, registration types, user operations, app usage, crash and
 * network errors) to a stats endpoint as HTTP POSTs. Each public sender builds a request object
 * from the http.json package and hands its RequestParams to one of two nested clients. Those
 * clients build the URL by adding appkey, version and, when present, the auth code. Most senders
 * first check NetUtils.isNetworkWell and drop the event silently when it fails, but
 * sendRequestTongjiApp and sendRequestTongjiStart post without checking. onPause and onResume
 * share the last-pause time kept by IMApplication to decide whether a resume counts as a new
 * start.
 */
package com.calnotia.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calnotia.core.http.json.JsonTongjiApp;
import com.calnotia.core.http.json.JsonTongjiAppError;
import com.calnotia.core.http.json.JsonTongjiRegister;
import com.calnotia.core.http.json.JsonTongjiStart;
import com.calnotia.core.http.json.JsonTongjiUserOp2;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.evvilio.common.utils.DeviceUtils;
import com.evvilio.common.utils.NetUtils;

import org.apache.http.Header;

public class IMTongjiUtils {

	/** 时间间隔 */
	public static final int TYPE_NEW_START_TIME_PERIOD = 30 * 1000;
	
	public static final int TYPE_LOGIN_PAGE = 1;
	public static final int TYPE_LOGIN = 2;
	public static final int TYPE_REGISTER_MSG = 3;
	public static final int TYPE_REGISTER_COMPLETE = 4;
	public static final int TYPE_REGISTER_LOGIN = 5;
	public static final int TYPE_QQ = 6;
	public static final int TYPE_QQ_REGISTER_COMPLETE = 7;
	public static final int TYPE_QQ_REGISTER_LOGIN = 8;
	public static final int TYPE_QQ_LOGIN = 9;
	
	public static final int TYPE_WEIBO = 10;
	public static final int TYPE_WEIBO_REGISTER_COMPLETE = 11;
	public static final int TYPE_WEIBO_REGISTER_LOGIN = 12;
	public static final int TYPE_WEIBO_LOGIN = 13;
	
	public static final int TYPE_MOBILE_NO_COMPLETE_REGISTER = 20;
	public static final int TYPE_QQ_NO_COMPLETE_REGISTER = 21;
	public static final int TYPE_WEIBO_NO_COMPLETE_REGISTER = 22;
	
	public static final int TYPE_START_APP = 23;
	
	public static final int TYPE_WEIXIN = 24;
	public static final int TYPE_WEIXIN_REGISTER_COMPLETE = 25;
	public static final int TYPE_WEIXIN_REGISTER_LOGIN = 26;
	public static final int TYPE_WEIXIN_LOGIN = 27;
	public static final int TYPE_WEIXIN_NO_COMPLETE_REGISTER = 28;

	private static final String TAG = IMTongjiUtils.class.getSimpleName();

	/**
	 * Shared body of the two error senders, which fix error_type (1 for crash, 2 for network).
	 * isAsync picks the client: the async one returns at once, while the sync one makes the caller
	 * wait up to the 11 s timeout. Both handlers ignore the outcome, so a failed send leaves no
	 * trace. The network check uses the application context; the passed context only goes into
	 * JsonTongjiAppError.
	 */
	private static void sendRequestionAppError(Context context, long user_id, String error_page, int error_type, String error_uri, String error_log,
			boolean isAsync) {
		if (NetUtils.isNetworkWell(IMApplication.getContext())) {
			JsonTongjiAppError jsonTongji = new JsonTongjiAppError(context,
					user_id, error_page, error_type, error_uri, error_log);
			if (isAsync) {
				TongJiAsyncHttpClient.post(jsonTongji.getRequestParams(), new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});
			} else {
				TongJiSyncHttpClient.post(jsonTongji.getRequestParams(), new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});
			}
		}
	}
	
	/** 程序崩溃 */
	public static void sendRequestionAppCrashError(Context context, long user_id, String errorlog, boolean isAsync) {
		// Crash reports carry only the log text; page and URI are sent empty.
		sendRequestionAppError(context,user_id, "", 1, "", errorlog, isAsync);
	}
	
	/** 网络中断 */
	public static void sendRequestionAppNetworkError(Context context, long user_id, String error_page, String error_uri,
			boolean isAsync) {
		// Network reports carry page and URI with an empty log.
		sendRequestionAppError(context, user_id, error_page, 2, error_uri, "", isAsync);
	}

	/**
	 * Posts the given type asynchronously and ignores the reply; nothing is queued when the
	 * network check fails.
	 */
	public static void sendRequestAppRegister(int type) {
		if (NetUtils.isNetworkWell(IMApplication.getContext())) {
			JsonTongjiRegister jsonTongjiRegister = new JsonTongjiRegister(type);
			TongJiAsyncHttpClient.post(jsonTongjiRegister.getRequestParams(), new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

				}
			});
		}
	}

	/** 用户操作 */
	public static void sendRequestUserAction(long user_id, String userOperation,
			final ISendLisenter lisenter) {
		// The listener gets the reply body as a string decoded with the platform default charset.
		if (NetUtils.isNetworkWell(IMApplication.getContext())) {
			JsonTongjiUserOp2 jsonTongKey = new JsonTongjiUserOp2(user_id,
					userOperation);
			TongJiAsyncHttpClient.post(jsonTongKey.getRequestParams(),
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] response) {
							if (lisenter != null) {
								lisenter.onSuccessed(new String(response));
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] response, Throwable arg3) {
							// A failure with no body, such as a timeout, reaches the listener not
							// at all, so callers cannot rely on exactly one callback.
							if (lisenter != null && response != null) {
								lisenter.onFailed(new String(response));
							}
						}
					});
		}
	}

	/**
	 * Unlike the other senders, this posts even when the network check would fail.
	 */
	public static void sendRequestTongjiApp(long user_id) {
		JsonTongjiApp jsonTongjiApp = new JsonTongjiApp(user_id);
		TongJiAsyncHttpClient.post(jsonTongjiApp.getRequestParams(),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});
	}

	/**
	 * Example: paused at 100 000 ms and resumed at 125 000 ms gives 25 000 < 30 000, so no start
	 * is sent; resumed at 131 000 ms gives 31 000, so a start is sent. A stored time of 0 or less
	 * also sends a start.
	 */
	public static final void onResume(Activity activity) {
		if (IMApplication.getLastPauseTime() > 0) {
			if ((System.currentTimeMillis()
					- IMApplication.getLastPauseTime()) >= TYPE_NEW_START_TIME_PERIOD) {
				sendRequestTongjiStart();
			}
		} else {
			sendRequestTongjiStart();
		}
		// Resetting to -1 means a second onResume with no onPause in between is counted as a new
		// start.
		IMApplication.saveLastPauseTime(-1l);
	}

	/**
	 * 必须在每个的onPause()方法中执行
	 * 
	 * @param activity
	 */
	public static final void onPause(Activity activity) {
		// If an Activity skips this, its next onResume sees -1 and reports a start.
		IMApplication.saveLastPauseTime(System.currentTimeMillis());
	}
	
	/** start app */
	public static void sendRequestTongjiStart() {
		JsonTongjiStart jsonTongjiStart = new JsonTongjiStart();
		// The null handler is replaced with a no-op one inside post.
		TongJiAsyncHttpClient.post(jsonTongjiStart.getParams(), null);
	}

	/**
	 * 获取运营商名称
	 */
	public static String getOperatorName(Context context) {
		// The provider code from DeviceUtils is treated as a 1-based index into the array: code 2
		// reads connectionNames[1], and -1 gives "".
		String[] connectionNames = context.getResources().getStringArray(
				R.array.operator_names);
		if (connectionNames == null) {
			return "";
		}
		int type = DeviceUtils.getServiceProvider(context);
		if (type == -1) {
			return "";
		}
		return connectionNames[type - 1];
	}

	/**
	 * 获取网络连接类型
	 */
	public static String getNetworkType(Context context) {
		// Same 1-based mapping as getOperatorName: network code 1 reads connectionNames[0], and -1
		// gives "".
		String[] connectionNames = context.getResources().getStringArray(
				R.array.net_type_connection);
		if (connectionNames == null) {
			return "";
		}
		int type = DeviceUtils.getNetworkType(context);
		if (type == -1) {
			return "";
		}
		return connectionNames[type - 1];
	}

	/**
	 * Receives the reply text from sendRequestUserAction: onSuccessed with the body on success,
	 * onFailed only when a failure carries a body.
	 */
	public interface ISendLisenter {
		void onSuccessed(String response);

		void onFailed(String response);
	}

	/**
	 * One static client is shared by every async post; the 11 s timeout set in the static block
	 * applies to all of them.
	 */
	private static class TongJiAsyncHttpClient {
		private static final String BASE_URL_APT = "https://stats.example/stat.php?";
		private static AsyncHttpClient client = new AsyncHttpClient();
		
		static {
			client.setTimeout(11 * 1000);
	    }

		public static void get(RequestParams params,
				AsyncHttpResponseHandler responseHandler) {
			// The logged URL shows BASE_URL_APT, even when a system property overrides the base
			// that is actually requested.
			client.get(getAbsoluteUrl(), params, responseHandler);
			// the auth code is kept out of the log
			Log.i(TAG, "get()--->url=" + BASE_URL_APT + "&"
					+ (params == null ? "" : params.toString()));
		}

		public static void post(final RequestParams params,
				AsyncHttpResponseHandler responseHandler) {
			// Lets callers such as sendRequestTongjiStart pass null.
			if (responseHandler == null) {
				responseHandler = new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				};
			}


			client.post(getAbsoluteUrl(), params, responseHandler);
			Log.i(TAG, "post()--->url=" + BASE_URL_APT + "&"
					+ (params == null ? "" : params.toString()));
		}

		/**
		 * Built on each call, so a changed auth code takes effect on the next request.
		 * TextUtils.isEmpty treats both null and "" as no auth. The system property
		 * calnotia.stat.url replaces the base, which must end with "?" or "&" because the query is
		 * appended directly. Example: version "2.1" and auth "abc" give base +
		 * "appkey=1003&v=2.1&auth=abc".
		 */
		private static String getAbsoluteUrl() {
			String auth = IMApplication.getAuthCode();
			String v = Channel.VERSION;
			String base = System.getProperty("calnotia.stat.url", BASE_URL_APT);
			return TextUtils.isEmpty(auth) ? base + "appkey=1003&v=" + v
					: base + "appkey=1003&v=" + v + "&auth=" + auth;
		}
	}
	
	/**
	 * Blocking twin of the async client: the request runs on the calling thread, with the same 11
	 * s timeout.
	 */
	private static class TongJiSyncHttpClient {
		private static final String BASE_URL_APT = "https://stats.example/stat.php?";
		private static SyncHttpClient client = new SyncHttpClient();
		
		static {
			client.setTimeout(11 * 1000);
	    }

		public static void get(RequestParams params,
				AsyncHttpResponseHandler responseHandler) {
			client.get(getAbsoluteUrl(), params, responseHandler);
			// the auth code is kept out of the log
			Log.i(TAG, "get()--->url=" + BASE_URL_APT + "&"
					+ (params == null ? "" : params.toString()));
		}

		public static void post(final RequestParams params,
				AsyncHttpResponseHandler responseHandler) {
			// There is no null-handler substitution here, unlike the async post.
			client.post(getAbsoluteUrl(), params, responseHandler);
			Log.i(TAG, "post()--->url=" + BASE_URL_APT + "&"
					+ (params == null ? "" : params.toString()));
		}

		/**
		 * Must build the same URL as the async client's getAbsoluteUrl, so keep the two in step.
		 */
		private static String getAbsoluteUrl() {
			String auth = IMApplication.getAuthCode();
			String v = Channel.VERSION;
			String base = System.getProperty("calnotia.stat.url", BASE_URL_APT);
			return TextUtils.isEmpty(auth) ? base + "appkey=1003&v=" + v
					: base + "appkey=1003&v=" + v + "&auth=" + auth;
		}
	}

}
