/*
 * Static registry that broadcasts scanner events to registered listeners: preprocessing results
 * with an error code, a message and a count, and quality updates during scanning. All methods lock
 * on the class, and callbacks run synchronously on the notifying thread. A listener added twice is
 * stored once.
 */
package com.obvifen.palm.observers;

import java.util.HashSet;
import java.util.Set;

public class ScannerObserver {
	public interface OnScannerStateChangedListenner {
		void onPreProcess(int errCode, String errMsg, int times);
		void onScanning(int qualityLevel);	// 采集过程中消息更新
	}
	
	private static Set<OnScannerStateChangedListenner> listeners = new HashSet<OnScannerStateChangedListenner>();
	
	/**
	 * 采集信号播报
	 * @param qualityLevel 质量[0，100]
	 */
	public synchronized static void notifyOnScanning(int qualityLevel){
		for(OnScannerStateChangedListenner listener : listeners) {
			listener.onScanning(qualityLevel);
		}
	}

	/**
	 * 播放预处理质量信号
	 * @param errCode
	 * @param errMsg
	 */
	public synchronized static void notifyOnPreProcess(int errCode, String errMsg, int times) {
		// Listeners must not add or remove listeners inside a callback, because the set is being
		// iterated at that moment.
		for(OnScannerStateChangedListenner listener : listeners) {
			listener.onPreProcess(errCode, errMsg, times);
		}
	}

    public synchronized static void addListener(OnScannerStateChangedListenner listener) {
        listeners.add(listener);
    }

    public synchronized static void removeListener(OnScannerStateChangedListenner listener) {
        listeners.remove(listener);
    }
    
}
