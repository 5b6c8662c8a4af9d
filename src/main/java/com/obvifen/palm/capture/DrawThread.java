/*
 * Background loop that redraws the attached radial and progress rings about once a second until
 * quit is called. quit raises the flag, wakes the waiting loop with notify on this object, then
 * joins, so the caller blocks until run returns.
 */
package com.obvifen.palm.capture;

import android.util.Log;

public class DrawThread extends Thread {

	private ProgressRing mProgressRing = null;
	private RadialRing mRadialRing = null;
	private boolean mQuit = false;
	
	@Override
	public void run() {
		while (true) {
			try {
				Log.d("ProgressRing", "DrawThread:run");
				if (mRadialRing != null) {
					mRadialRing.draw();
				}

				if (mProgressRing != null) {
					mProgressRing.draw();
				}

				synchronized (this) {
					Thread.currentThread().wait(1000);
					if(mQuit)return;
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void quit() {
		mQuit = true;
		synchronized (this) {
			notify();
		}
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void setProgressRing(ProgressRing pr) {
		mProgressRing = pr;
	}

	public void setRadialRing(RadialRing rr) {
		mRadialRing = rr;
	}
}
