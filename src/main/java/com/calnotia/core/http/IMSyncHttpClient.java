/*
 * Sends GET and POST requests with caller-built RequestParams through one shared blocking client,
 * always to the API address from getUrl. Because the client runs on the calling thread, each
 * method returns only after its request finishes.
 */
package com.calnotia.core.http;

import android.text.TextUtils;

import com.calnotia.core.Channel;
import com.calnotia.core.IMApplication;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

public class IMSyncHttpClient {
    public static final String BASE_URL_APT = "https://app.partner-service.example/?";
    private static final int PLATFORM_TYPE = 1003;
    public static final int CONNECTION_TIME_OUT = 11 * 1000;

    private static SyncHttpClient client = new SyncHttpClient();

    static {
        // Only the timeout is set here; retries keep the library default.
        client.setTimeout(CONNECTION_TIME_OUT);
    }

    public static void get(RequestParams params) {
        client.get(getUrl(), params, null);
    }

    public static void get(RequestParams params, ResponseHandlerInterface handler) {
        client.get(getUrl(), params, handler);
    }

    public static void post(RequestParams params) {
        client.post(getUrl(), params, null);
    }

    public static void post(RequestParams params, ResponseHandlerInterface handler) {
        client.post(getUrl(), params, handler);
    }

    /**
     * Unlike the asynchronous client, this omits ditch and adds auth only when a version is
     * present, e.g. an empty VERSION yields just "...?appkey=1003".
     */
    public static String getUrl() {
        String authCode = IMApplication.getAuthCode();
        String temp = System.getProperty("calnotia.api.url", BASE_URL_APT);
        temp += "appkey=" + PLATFORM_TYPE;
        // version
        String version = Channel.VERSION;
        if (!TextUtils.isEmpty(version)) {
            temp += "&v=" + version;
            // auth
            if (!TextUtils.isEmpty(authCode)) {
                temp += "&auth=" + authCode;
            }
        }
        return temp;
    }

}
