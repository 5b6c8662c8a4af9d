/*
 * Becomes the process-wide default uncaught exception handler once init is called, which
 * IMApplication.onCreate does. On a crash it logs the stack trace text and passes it, with the
 * current user id, to IMTongjiUtils.
 */
package com.calnotia.core;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class IMCrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String TAG = "CrashHandler";

	public static final boolean DEBUG = true;

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private static IMCrashHandler INSTANCE;

	private Context mContext;

	private IMCrashHandler() {
	}

	public static IMCrashHandler getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new IMCrashHandler();
		}
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;

		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaughtException()--->程序发生异常.....");
		String errorInfo = getErrorInfo(ex);
		Log.e(TAG, "uncaughtException()--->errorInfo=" + errorInfo);

		IMTongjiUtils.sendRequestionAppCrashError(mContext,
				IMApplication.getUserId_2(), errorInfo, true);
		try {
			// Waits 3000 ms after handing off the report and before the process is killed on the
			// next lines.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			if (DEBUG) {
				Log.e(TAG, "Error : ", e);
			}
		}

		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
		mDefaultHandler.uncaughtException(thread, ex);
	}

	/**
	 * Prints the full stack trace, including causes, into a StringWriter and returns it as text.
	 */
	private String getErrorInfo(Throwable arg1) {
		Writer writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		arg1.printStackTrace(pw);
		pw.close();
		String error = writer.toString();
		return error;
	}

}
