/*
 * Keeps at most one logcat child process, in mProcess. onCreate registers the receiver and starts
 * the process; onDestroy unregisters the receiver and stops it. The switch action restarts the
 * process with a new file. The monitor action starts one only when none is alive, so repeated
 * monitor broadcasts leave a running recording alone.
 */
package com.evvilio.common.log;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.evvilio.common.utils.DateUtils;
import com.evvilio.common.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's log lines of the given tags into a file in the log folder while it runs.
 * The switch action starts a new file; the monitor action restarts the recording if it stopped.
 */
public abstract class LogService extends Service {

	private static final String TAG = "LogService";

	private Process mProcess;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (getSwitchLogAction().equals(intent.getAction())) {
				stopRecord();
				startRecord();
			} else if (!isRecording()) {
				startRecord();
			}
		}
	};

	public abstract String getSwitchLogAction();

	public abstract String getMonitorLogAction();

	/**
	 * The log tags to record, separated by spaces.
	 */
	public abstract String getTags();

	public abstract String getLogDir();

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(getSwitchLogAction());
		filter.addAction(getMonitorLogAction());
		if (Build.VERSION.SDK_INT >= 33) {
			// Only the app's own broadcasts reach it.
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
		startRecord();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY has the system recreate the service after killing it, and onCreate then
		// starts a new file.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unregistering first means no broadcast can restart logcat after it stops.
		unregisterReceiver(mReceiver);
		stopRecord();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs logcat for the tags only, writing to a file named by the start time.
	 */
	private void startRecord() {
		FileUtils.makeDirs(getLogDir());
		File file = new File(getLogDir(),
				DateUtils.long2String(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + ".log");
		List<String> command = new ArrayList<String>();
		command.add("logcat");
		command.add("-v");
		command.add("time");
		command.add("-f");
		command.add(file.getPath());
		// "  A  B " trims and splits to A and B. An empty tag string adds nothing, leaving -s with
		// no tags after it.
		command.add("-s");
		for (String tag : getTags().trim().split("\\s+")) {
			if (tag.length() > 0) {
				command.add(tag);
			}
		}
		try {
			mProcess = new ProcessBuilder(command).start();
		} catch (IOException e) {
			Log.w(TAG, "startRecord()---> logcat not started: " + e.getMessage());
			// mProcess is left null, so isRecording() reports false and the next monitor broadcast
			// tries again.
			mProcess = null;
		}
	}

	private void stopRecord() {
		if (mProcess != null) {
			mProcess.destroy();
			mProcess = null;
		}
	}

	private boolean isRecording() {
		if (mProcess == null) {
			return false;
		}
		try {
			// exitValue() throws while the process is still running, so only a live logcat counts
			// as recording.
			mProcess.exitValue();
			return false;
		} catch (IllegalThreadStateException e) {
			return true;
		}
	}
}
