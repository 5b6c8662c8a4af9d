/*
 * Downloads an upgrade package and hands it to the system installer, reporting every stage through
 * one notification. onStartCommand checks the url, picks the target path and starts a worker
 * thread. The worker runs download, then either offerInstall or a failure notice, and finally
 * clears mDownloading and stops the service. download streams the body into a temporary file and
 * renames it onto the apk path only after the whole body has arrived. mDownloading is written on
 * both the main thread and the worker, and it turns away any start that arrives during a download.
 */
package com.calnotia.core.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.calnotia.core.R;
import com.calnotia.core.common.FilesCommon;
import com.evvilio.common.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包。由HomeActivity和SettingActivity启动, extras: titleId(通知标题的字符串id),
 * url(安装包地址)。下载进度显示在通知栏, 下载完成后打开安装界面, 点击通知也可安装。
 */
public class AppUpgradeService extends Service {

	private static final String TAG = AppUpgradeService.class.getSimpleName();

	private static final String CHANNEL_ID = "app_upgrade";
	/**
	 * Every notify call uses this id, so each progress, success or failure notice replaces the one
	 * before it.
	 */
	private static final int NOTIFICATION_ID = 0x515f;
	/**
	 * Milliseconds, applied both to connecting and to each blocking read, not to the whole
	 * transfer.
	 */
	private static final int TIME_OUT = 20 * 1000;

	private NotificationManager mNotificationManager;
	/**
	 * 下载中再次启动时不重复下载
	 */
	private volatile boolean mDownloading;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String url = intent == null ? null : intent.getStringExtra("url");
		// A start during a download returns without stopping, because the worker stops the service
		// itself. An empty url with nothing running stops the service only if this start id is the
		// latest one.
		if (mDownloading || TextUtils.isEmpty(url)) {
			if (!mDownloading) {
				stopSelf(startId);
			}
			return START_NOT_STICKY;
		}
		// Set on the main thread before the worker starts, so a second start arriving in the
		// meantime is already turned away.
		mDownloading = true;
		final String title = getString(intent.getIntExtra("titleId", R.string.app_name));
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		String dir = FilesCommon.getAppDir();
		if (TextUtils.isEmpty(dir)) {
			dir = getFilesDir().getPath();
		}
		FileUtils.makeDirs(dir);
		// The name is fixed per package, so each download replaces the previous package file.
		final File apkFile = new File(dir, getPackageName() + ".apk");

		showNotification(title, "正在下载", 0, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean successed = download(url, apkFile, title);
				Log.i(TAG, "download()--->url=" + url + ", successed=" + successed);
				if (successed) {
					offerInstall(apkFile, title);
				} else {
					showNotification(title, "下载失败,请稍后重试", -1, null);
				}
				mDownloading = false;
				stopSelf();
			}
		}).start();
		return START_NOT_STICKY;
	}

	/**
	 * 先下载到临时文件, 完整后再改名为apkFile
	 */
	private boolean download(String url, File apkFile, String title) {
		File tmpFile = new File(apkFile.getPath() + ".tmp");
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// This is -1 when the server sends no length, and then no progress steps are posted.
			long total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(tmpFile);
			byte[] buffer = new byte[8192];
			long count = 0;
			int lastProgress = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				count += len;
				if (total > 0) {
					int progress = (int) (count * 100 / total);
					// 每5%更新一次通知
					if (progress - lastProgress >= 5) {
						// Example: with lastProgress at 3, a chunk that reaches 11 posts 11, and
						// the next post then needs 16 or more.
						lastProgress = progress;
						showNotification(title, "正在下载 " + progress + "%", progress, null);
					}
				}
			}
			// Closed and nulled here so that all bytes are on disk before the rename and the
			// finally block does not close the stream again.
			out.close();
			out = null;
			if (apkFile.exists()) {
				apkFile.delete();
			}
			// After a successful rename the temporary file is gone, so the cleanup in finally
			// deletes it only after a failure.
			return tmpFile.renameTo(apkFile);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
		}
	}

	/**
	 * 打开安装界面, 并把安装入口留在通知栏
	 */
	private void offerInstall(File apkFile, String title) {
		Intent install = new Intent(Intent.ACTION_VIEW);
		// The authority must match a FileProvider declared under the package name plus
		// .fileprovider.
		install.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile),
				"application/vnd.android.package-archive");
		// NEW_TASK is required to start an activity from a service, and the read grant lets the
		// installer open the content URI.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, install,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// The notice is posted before startActivity, so the tap-to-install entry remains if
			// the installer screen is left.
			showNotification(title, "下载完成,点击安装", -1, pendingIntent);
			startActivity(install);
		} catch (RuntimeException e) {
			// 没有可处理安装包的应用
			e.printStackTrace();
			showNotification(title, "下载完成: " + apkFile.getPath(), -1, null);
		}
	}

	/**
	 * progress为0到100时显示进度条并常驻, 为-1时是可清除的结果通知
	 */
	private void showNotification(String title, String text, int progress, PendingIntent contentIntent) {
		Notification.Builder builder;
		// Channels are required from API 26, and creating a channel with an existing id again does
		// not make a duplicate.
		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					title, NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setContentTitle(title).setContentText(text).setWhen(System.currentTimeMillis());
		// A value from 0 to 100 gives a determinate bar that is not dismissable. A value of -1
		// gives the done icon and a notice that is removed when tapped.
		if (progress >= 0) {
			builder.setSmallIcon(android.R.drawable.stat_sys_download)
					.setProgress(100, progress, false)
					.setOngoing(true);
		} else {
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setAutoCancel(true);
		}
		if (contentIntent != null) {
			builder.setContentIntent(contentIntent);
		}
		mNotificationManager.notify(NOTIFICATION_ID, builder.build());
	}
}
