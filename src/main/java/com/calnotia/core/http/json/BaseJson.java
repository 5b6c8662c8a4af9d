/*
 * Base of every request object: it holds the RequestParams, puts the subclass's method name into
 * them, and builds the full URL. That URL is the request target and, hashed with MD5, the cache
 * file name read by loadCacheJson.
 */
package com.calnotia.core.http.json;

import android.text.TextUtils;

import com.calnotia.core.IMApplication;
import com.calnotia.core.http.IMAsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.evvilio.common.FilesCommon;
import com.evvilio.common.utils.FileUtils;
import com.evvilio.common.utils.NetUtils;
import com.evvilio.common.utils.SDCardUtils;
import com.evvilio.common.utils.StringUtils;

import java.io.File;

public class BaseJson {
    protected RequestParams mParams;
    boolean isLocal = false;
    String localUrl;

    /**
     * getMethod() is a virtual call here, so a subclass override supplies the method param before
     * the subclass constructor body runs. Overrides must not rely on subclass fields. An empty
     * name adds no method param.
     */
    public BaseJson() {
        mParams = new RequestParams();
        if (!TextUtils.isEmpty(getMethod())) {
            mParams.put("method", getMethod());
        }
    }

    public BaseJson(RequestParams params) {
        mParams = params;
        // A null params object is kept as is, and no method param is added.
        if (null != mParams && !TextUtils.isEmpty(getMethod())) {
            mParams.put("method", getMethod());
        }
    }

    /**
     * 网络是否连接
     */
    public boolean isNetConnected() {
        return NetUtils.isNetworkWell(IMApplication.getContext());
    }


    public String getMethod() {
        return "";
    }

    public RequestParams getParams() {
        return mParams;
    }

    /**
     * 获取完整地址
     */
    public String getRequestUrl() {
        // Params are appended via RequestParams.toString(), for example getUrl() +
        // "&method=common.init" for JsonCommonInit. When isLocal is set, localUrl is returned
        // alone, without params.
        return isLocal ? localUrl : IMAsyncHttpClient
                .getUrl()
                + (null == mParams ? "" : ("&" + mParams.toString()));
    }

    /**
     * 设置本地地址，isLocal 开启时作为请求地址使用
     */
    public void setLocalURL(String url) {
        localUrl = url;
    }

    public boolean isLocalURL() {
        return isLocal;
    }

    public void setLocalURL(boolean isLocal) {
        this.isLocal = isLocal;
    }

    /**
     * Returns "" when there is no SD card, the URL is empty or the file cannot be read; otherwise
     * returns the file's content.
     */
    protected String loadCacheJson(String cacheUrl) {
        String cachePath = "";
        if (!SDCardUtils.checkSDCard()) {
            return cachePath;
        }
        if (TextUtils.isEmpty(cacheUrl)) {
            return cachePath;
        }
        String urlMD5 = StringUtils.stringToMD5(cacheUrl);
        cachePath = FilesCommon.getCacheDir()
                + File.separator + urlMD5;
        if (TextUtils.isEmpty(cachePath)) {
            return "";
        }
        StringBuilder sb = FileUtils.readFile(cachePath);
        return sb == null ? "" : sb.toString();
    }
}
