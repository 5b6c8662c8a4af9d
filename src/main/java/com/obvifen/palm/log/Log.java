/*
 * Keeps the latest value per key in one process-wide map; w overwrites any earlier value, and
 * every method locks on the class, so writers and the reading layer may run on different threads.
 */
package com.obvifen.palm.log;

import java.util.HashMap;
import java.util.Map;

/**
 * 采集过程中的调试记录：按 key 保存最近一次的值，调试信息层读出显示。
 */
public class Log {
	private static final Map<String, String> sRecords = new HashMap<String, String>();

	public static synchronized void clear() {
		sRecords.clear();
	}

	public static synchronized void w(String key, String value) {
		sRecords.put(key, value);
	}

	/**
	 * 没有记录时返回空串
	 */
	public static synchronized String r(String key) {
		String value = sRecords.get(key);
		return value != null ? value : "";
	}
}
