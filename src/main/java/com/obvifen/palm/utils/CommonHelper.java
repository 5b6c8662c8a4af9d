/*
 * Returns the palm_print folder under external storage, or an empty string when storage is not
 * mounted; the context argument is never read.
 */
package com.obvifen.palm.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CommonHelper {
    /**
     * 获取掌纹目录
     */
    public static String getPalmPrintPath(Context context) {
        String path = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            path = Environment.getExternalStorageDirectory().toString() + File.separator + "palm_print";
        }
        return path;
    }
}
