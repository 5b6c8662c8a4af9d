/*
 * Response handler that reports failed requests to IMTongjiUtils and stores a response body in the
 * file cache when it differs from the cached copy it was given.
 */
package com.calnotia.core.http;

import com.calnotia.core.IMApplication;
import com.calnotia.core.IMTongjiUtils;
import com.calnotia.core.common.FilesCommon;
import com.evvilio.common.data.BaseJsonHttpHandler;
import com.evvilio.common.utils.FileUtils;
import com.evvilio.common.utils.StringUtils;

import java.io.File;

public class IMJsonHttpHandler extends BaseJsonHttpHandler {
    private String mCacheJson;

    public String getCacheJson() {
        return mCacheJson;
    }

    public void setCacheJson(String cacheJson) {
        mCacheJson = cacheJson;
    }

    @Override
    public void onSuccess(String json) {

    }

    @Override
    public void onFailure(int statusCode, String msg) {
        IMTongjiUtils.sendRequestionAppNetworkError(IMApplication.getContext(), IMApplication.getUserId_2(), "", getUrl(), false);
    }

    /**
     * Hashes the new body and the cached one with MD5, and when they differ or the new hash is
     * null, overwrites the file named by the MD5 of getUrl(). setCacheJson and setUrl must be
     * called first, as the sendRequest methods do.
     */
    public void compareJson(String json) {
        String oldMD5 = StringUtils.stringToMD5(json);
        String cacheMD5 = StringUtils.stringToMD5(getCacheJson());
        if (null == oldMD5 || !oldMD5.equals(cacheMD5)) {
            String urlMD5 = StringUtils.stringToMD5(getUrl());
            FileUtils.writeFile(FilesCommon.getCacheDir()
                    + File.separator + urlMD5, json, false);
        }
    }

}
