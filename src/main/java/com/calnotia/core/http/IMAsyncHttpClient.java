/*
 * Static helpers send GET and POST requests described by a BaseJson through one shared
 * asynchronous client or one shared blocking client. Each method picks its target the same way:
 * the object's own URL when isLocalURL is true, otherwise the API address built by getUrl. It then
 * sends the object's params with the handler, or with null. Both clients are shared by every
 * caller and set up once when the class loads.
 */
package com.calnotia.core.http;

import android.text.TextUtils;
import android.util.Log;

import com.calnotia.core.Channel;
import com.calnotia.core.IMApplication;
import com.calnotia.core.http.json.BaseJson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

public class IMAsyncHttpClient {
    public static final String BASE_URL_APT = "https://app.partner-service.example/?";
    public static final int PLATFORM_TYPE = 1003;
    public static final int CONNECTION_TIME_OUT = 11 * 1000;
    /**
     * Shared by every asynchronous call, so any setting changed on it affects all later requests.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Runs each request on the calling thread and returns only after it completes, so the Sync
     * methods need a background thread on Android.
     */
    private static SyncHttpClient sClient = new SyncHttpClient();

    static {
        // Both clients get the same 11000 ms limit, and setMaxRetriesAndTimeout allows at most one
        // retry per request.
        client.setTimeout(CONNECTION_TIME_OUT);
        client.setMaxRetriesAndTimeout(1, CONNECTION_TIME_OUT);
        sClient.setTimeout(CONNECTION_TIME_OUT);
        sClient.setMaxRetriesAndTimeout(1, CONNECTION_TIME_OUT);
    }

    public static void get(BaseJson json) {
        // Only the base constant is logged for API calls, not the query string or a property
        // override that getUrl actually uses.
        Log.i("DEBUG", "url=" + (json.isLocalURL() ? json.getRequestUrl() : BASE_URL_APT));
        client.get(json.isLocalURL() ? json.getRequestUrl() : getUrl(),
                json.getParams(), null);
    }

    public static void getSync(BaseJson json){
        Log.i("DEBUG", "url=" + (json.isLocalURL() ? json.getRequestUrl() : BASE_URL_APT));
        sClient.get(json.isLocalURL() ? json.getRequestUrl() : getUrl(),
                json.getParams(), null);
    }

    public static void get(BaseJson json, JsonHttpResponseHandler handler) {
        Log.i("DEBUG", "url=" + (json.isLocalURL() ? json.getRequestUrl() : BASE_URL_APT));
        client.get(json.isLocalURL() ? json.getRequestUrl() : getUrl(),
                json.getParams(), handler);
    }

    public static void getSync(BaseJson json, JsonHttpResponseHandler handler){
        Log.i("DEBUG", "url=" + (json.isLocalURL() ? json.getRequestUrl() : BASE_URL_APT));
        sClient.get(json.isLocalURL() ? json.getRequestUrl() : getUrl(),
                json.getParams(), handler);
    }

    public static void post(BaseJson json) {
        Log.i("DEBUG", "url=" + (json.isLocalURL() ? json.getRequestUrl() : BASE_URL_APT));
        client.post(json.isLocalURL() ? json.getRequestUrl() : getUrl(),
                json.getParams(), null);
    }

    public static void postSync(BaseJson json){
        Log.i("DEBUG", "url=" + (json.isLocalURL() ? json.getRequestUrl() : BASE_URL_APT));
        sClient.post(json.isLocalURL() ? json.getRequestUrl() : getUrl(),
                json.getParams(), null);
    }

    public static void post(BaseJson json, JsonHttpResponseHandler handler) {
        Log.i("DEBUG", "url=" + (json.isLocalURL() ? json.getRequestUrl() : BASE_URL_APT));

        client.post(json.isLocalURL() ? json.getRequestUrl() : getUrl(),
                json.getParams(), handler);
    }

    public static void postSync(BaseJson json, JsonHttpResponseHandler handler){
        Log.i("DEBUG", "url=" + (json.isLocalURL() ? json.getRequestUrl() : BASE_URL_APT));
        sClient.post(json.isLocalURL() ? json.getRequestUrl() : getUrl(),
                json.getParams(), handler);
    }

    public static String getUrl() {
        String authCode = IMApplication.getAuthCode();
        // appkey is appended with no separator, so an override in calnotia.api.url must end in "?"
        // like the default.
        String temp = System.getProperty("calnotia.api.url", BASE_URL_APT);
        temp += "appkey=" + PLATFORM_TYPE;
        // version
        temp += "&ditch="+ Channel.CHANNEL;
        temp += "&v=" + Channel.VERSION;
        // auth
        if (!TextUtils.isEmpty(authCode)) {
            temp += "&auth=" + authCode;
        }
        return temp;
    }

}
