/*
 * A Handler that holds its target only through a WeakReference; getObject returns null once the
 * target is collected.
 */
package com.calnotia.core;

import android.os.Handler;

import java.lang.ref.WeakReference;

public class IMHandler<T> extends Handler {
	private WeakReference<T> reference;

	public IMHandler(T instance) {
		reference = new WeakReference<T>(instance);
	}

	protected T getObject() {
		return reference.get();
	}
}
