/*
 * Builds absolute directory paths for the app under the storage root that SDCardUtils reports: an
 * app folder is joined onto that root, and images, cache and logs folders are joined onto the app
 * folder. Each getter returns "" when no root is available, so callers should check for "" before
 * using a path.
 */
package com.evvilio.common;

import android.text.TextUtils;

import com.evvilio.common.utils.SDCardUtils;

import java.io.File;

public class FilesCommon {

    /**
     * SD卡下的应用目录
     */
    public final static String DIR_APP_NAME = "hhr_im";
    /**
     * 图片路径目录
     */
    public final static String DIR_IMAGE_NAME = "images";
    /**
     * 缓存路径目录
     */
    public final static String DIR_CACHE_NAME = "cache";
    /**
     * 日志目录
     */
    public final static String DIR_LOG_NAME = "logs";

    private static String getAppDir() {
        String sdPath = SDCardUtils.getPath();
        // A null or empty root returns "" instead of building "/hhr_im" at the filesystem root or
        // "null/hhr_im".
        if (TextUtils.isEmpty(sdPath)) {
            return "";
        }
        String appPath = sdPath + File.separator + DIR_APP_NAME;
        return appPath;
    }

    public static String getImageDir() {
        String appDir = getAppDir();
        // Passes the empty result through, so a missing root never becomes "/images"; the cache
        // and log getters do the same.
        if (TextUtils.isEmpty(appDir)) {
            return "";
        }
        // For a root of "/sdcard", this gives "/sdcard/hhr_im/images".
        String imageDir = appDir + File.separator + DIR_IMAGE_NAME;
        return imageDir;
    }

    public static String getCacheDir() {
        String appDir = getAppDir();
        if (TextUtils.isEmpty(appDir)) {
            return "";
        }
        String imageDir = appDir + File.separator + DIR_CACHE_NAME;
        return imageDir;
    }

    public static String getLogDir() {
        String appDir = getAppDir();
        if (TextUtils.isEmpty(appDir)) {
            return "";
        }
        String imageDir = appDir + File.separator + DIR_LOG_NAME;
        return imageDir;
    }
}
