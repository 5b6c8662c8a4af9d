/*
 * Static registry that broadcasts authorization success or failure to every registered listener.
 * All calls lock on the class, and callbacks run on the notifying thread. The HashSet stores each
 * listener once, in no fixed order.
 */
package com.obvifen.palm.observers;

import java.util.HashSet;
import java.util.Set;

public class AuthorizeObserver {
	public interface OnAuthoriseListenner {
		public void onSuccess();
		public void onFailed();
	}
	
	private static Set<OnAuthoriseListenner> listeners = new HashSet<OnAuthoriseListenner>();
	
	public static synchronized void notifySuccess(){
		for(OnAuthoriseListenner listener : listeners) {
			listener.onSuccess();
		}
	}
	
	public static synchronized void notifyFailed(){
		for(OnAuthoriseListenner listener : listeners) {
			listener.onFailed();
		}
	}

    public static synchronized void addListener(OnAuthoriseListenner listener) {
        listeners.add(listener);
    }

    public static synchronized void removeListener(OnAuthoriseListenner listener) {
        listeners.remove(listener);
    }

}
