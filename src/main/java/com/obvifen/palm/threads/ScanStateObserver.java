/*
 * Static registry that broadcasts scan outcomes (registration done, login success, login timeout)
 * to every registered listener. All methods synchronize on the class, so callbacks run on the
 * notifying thread while it holds that lock.
 */
package com.obvifen.palm.threads;

import java.util.HashSet;
import java.util.Set;

/**
 * 扫描结束事件 观察员
 */
public class ScanStateObserver {

    public interface OnScanFinishedListener {
        void onRegisterSuccess();
        void onLoginSuccess();
        void onLoginLoginTimeout();
    }

    /**
     * Adding the same listener twice registers it only once. A listener must not add or remove
     * listeners inside its callback, since the set is being iterated.
     */
    private static Set<OnScanFinishedListener> listeners = new HashSet<OnScanFinishedListener>();

    public synchronized static void notifyRegisterSuccess() {
        for (OnScanFinishedListener listener : listeners) {
            listener.onRegisterSuccess();
        }
    }

    public synchronized static void notifyOnLoginSuccess() {
        for (OnScanFinishedListener listener : listeners) {
            listener.onLoginSuccess();
        }
    }

    public synchronized static void notifyOnLoginTimeout() {
        for (OnScanFinishedListener listener : listeners) {
            listener.onLoginLoginTimeout();
        }
    }

    public synchronized static void addListener(OnScanFinishedListener listener) {
        listeners.add(listener);
    }

    public synchronized static void removeListener(OnScanFinishedListener listener) {
        listeners.remove(listener);
    }
}
