/*
 * Robolectric shadow of Environment whose getExternalStorageState always returns MEDIA_MOUNTED, so
 * wherever the shadow is applied, every check of the external storage state sees a mounted card.
 */
package com.calnotia.core;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device: its SD card reads as mounted from the start (the app keeps its database, cache and
 * polling there, and ends itself when it sees neither SD card nor network).
 */
@Implements(Environment.class)
public class MountedSdCard extends ShadowEnvironment {

	@Implementation
	protected static String getExternalStorageState() {
		return Environment.MEDIA_MOUNTED;
	}
}
