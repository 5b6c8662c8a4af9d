/*
 * Static registry that forwards thread start and stop messages from ProcessThread to all
 * registered listeners; access is synchronized on the class.
 */
package com.obvifen.palm.threads;

import java.util.HashSet;
import java.util.Set;

/**
 *  线程状态观察员
 */
public class ThreadsStateObserver {
    public interface OnThreadStateChangedListener {
        void onThreadStateChanged(String info);
    }

    private static Set<ThreadsStateObserver.OnThreadStateChangedListener> listeners = new HashSet<ThreadsStateObserver.OnThreadStateChangedListener>();

    /**
     * Callbacks run on the worker thread being reported, while it holds the class lock.
     */
    public synchronized static void notifyThreadStateChanged(String info) {
        for (ThreadsStateObserver.OnThreadStateChangedListener listener : listeners) {
            listener.onThreadStateChanged(info);
        }
    }

    public synchronized static void addListener(ThreadsStateObserver.OnThreadStateChangedListener listener) {
        listeners.add(listener);
    }

    public synchronized static void removeListener(ThreadsStateObserver.OnThreadStateChangedListener listener) {
        listeners.remove(listener);
    }
}
