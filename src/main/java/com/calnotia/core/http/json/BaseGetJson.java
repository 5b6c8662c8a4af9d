/*
 * GET request base that first hands any cached response for its full URL to a local callback.
 * Then, when the network is up, it fetches the same request through IMAsyncHttpClient, giving the
 * IMJsonHttpHandler the cached body and that URL so it can compare and rewrite the cache.
 */
package com.calnotia.core.http.json;

import com.calnotia.core.IMApplication;
import com.calnotia.core.http.ILocalHandler;
import com.calnotia.core.http.IMAsyncHttpClient;
import com.calnotia.core.http.IMJsonHttpHandler;
import com.loopj.android.http.RequestParams;

public class BaseGetJson extends BaseJson {
    Boolean isSync =  false;

    public BaseGetJson() {

    }

    public BaseGetJson(RequestParams params) {
        super(params);
    }

    /**
     * The cached body, possibly "", is posted through IMApplication.AppHandler, so localHandler
     * runs later on that handler's thread. With no network, the request is skipped and httpHandler
     * is never called.
     */
    public void sendRequest(final ILocalHandler localHandler, IMJsonHttpHandler httpHandler) {
        String cacheUrl = getRequestUrl();
        final String cacheJson = loadCacheJson(cacheUrl);
        if (null != localHandler) {
            IMApplication.AppHandler.post(new Runnable() {

                @Override
                public void run() {
                    localHandler.onSuccessed(cacheJson);
                }
            });
        }
        if (isNetConnected()) {
            if (null != httpHandler) {
                httpHandler.setCacheJson(cacheJson);
                httpHandler.setUrl(cacheUrl);
            }
            if(isSync){
                IMAsyncHttpClient.getSync(this, httpHandler);
            }else{
                IMAsyncHttpClient.get(this, httpHandler);
            }

        }
    }

    /**
     * Makes later sendRequest calls use the blocking getSync path; returns this for chaining.
     */
    public BaseGetJson setSync (Boolean isSync){
        this.isSync =  isSync;
        return this;
    }

    public void sendRequest(IMJsonHttpHandler httpHandler) {
        sendRequest(null, httpHandler);
    }

}
