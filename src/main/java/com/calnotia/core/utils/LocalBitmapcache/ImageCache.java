/*
 * Gives the folder for cached pictures on external storage, falling back to a path built from the
 * package name.
 */
package com.calnotia.core.utils.LocalBitmapcache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where downloaded and generated pictures are cached on the SD card.
 */
public class ImageCache {

	/**
	 * The app's cache folder on external storage, made if missing. Where the system gives none,
	 * it is Android/data/<package>/cache on the SD card.
	 */
	public static File getExternalCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = new File(Environment.getExternalStorageDirectory(), "Android/data/"
					+ context.getPackageName() + "/cache");
		}
		if (!dir.exists()) {
			// mkdirs also creates the parent folders, which the fallback path under Android/data
			// may need.
			dir.mkdirs();
		}
		return dir;
	}
}
