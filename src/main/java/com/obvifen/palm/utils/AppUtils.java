/*
 * Builds short labelled strings for debug display from the Java runtime and from /proc and /sys
 * files. The two CPU-usage methods report the difference between successive calls, each keeping
 * its own previous totals in static fields, so the first call reports the average since boot. An
 * unreadable file gives a fixed fallback label instead of an exception from the file read.
 */
package com.obvifen.palm.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * 内存、CPU 信息，供调试信息层和设备统计使用
 */
public class AppUtils {
	/**
	 * Previous totals of getCpuUsage; the App pair below is kept apart so the two methods never
	 * reset each other's baseline.
	 */
	private static long sLastCpuTotal = 0;
	private static long sLastCpuIdle = 0;
	private static long sLastAppTotal = 0;
	private static long sLastAppTime = 0;

	public static String getMaxMemory() {
		// Integer division rounds down: 268,435,456 bytes gives 256MB.
		return "最大内存=" + Runtime.getRuntime().maxMemory() / 1024 / 1024 + "MB";
	}

	public static String getFreeMemoryInfo() {
		return "空闲内存=" + Runtime.getRuntime().freeMemory() / 1024 / 1024 + "MB";
	}

	public static String getTotalMemoryInfo() {
		return "已分配内存=" + Runtime.getRuntime().totalMemory() / 1024 / 1024 + "MB";
	}

	/**
	 * CPU 核数：/sys/devices/system/cpu 下 cpu0、cpu1…的个数，读不到时取虚拟机报告的处理器数
	 */
	public static int getNumCores() {
		File[] cpus = new File("/sys/devices/system/cpu/").listFiles();
		int count = 0;
		if (cpus != null) {
			// Matches cpu0, cpu12 and so on, but not entries such as cpufreq or cpuidle.
			Pattern p = Pattern.compile("cpu[0-9]+");
			for (File f : cpus) {
				if (p.matcher(f.getName()).matches()) {
					count++;
				}
			}
		}
		return count > 0 ? count : Runtime.getRuntime().availableProcessors();
	}

	/**
	 * 整机 CPU 占用：与上一次调用之间 /proc/stat 的非空闲时间比例
	 */
	public static synchronized String getCpuUsage() {
		long[] cpu = readCpuTimes();
		if (cpu == null) {
			return "CPU=未知";
		}
		long total = cpu[0] - sLastCpuTotal;
		long idle = cpu[1] - sLastCpuIdle;
		sLastCpuTotal = cpu[0];
		sLastCpuIdle = cpu[1];
		// Example: totals of 1000 then 1200 jiffies with idle 850 then 950 give (200 - 100) * 100
		// / 200 = 50%; with no elapsed ticks the result is 0.
		return "CPU=" + (total > 0 ? (total - idle) * 100 / total : 0) + "%";
	}

	/**
	 * 本进程 CPU 占用：与上一次调用之间本进程用时占整机用时的比例
	 */
	public static synchronized String getAppCpuPercent() {
		long[] cpu = readCpuTimes();
		String[] stat = readLine("/proc/self/stat");
		if (cpu == null || stat == null || stat.length < 15) {
			return "本进程=未知";
		}
		// Fields 14 and 15 of /proc/self/stat, counted from one, are the process's user and system
		// time in jiffies.
		long appTime = Long.parseLong(stat[13]) + Long.parseLong(stat[14]);
		long total = cpu[0] - sLastAppTotal;
		long app = appTime - sLastAppTime;
		sLastAppTotal = cpu[0];
		sLastAppTime = appTime;
		return "本进程=" + (total > 0 ? app * 100 / total : 0) + "%";
	}

	/**
	 * 最高主频(kHz)，读不到时为 "N/A"
	 */
	public static String getMaxCpuFreq() {
		String[] freq = readLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		return freq != null ? freq[0] : "N/A";
	}

	/**
	 * {总时间, 空闲时间}，单位 jiffies
	 */
	private static long[] readCpuTimes() {
		String[] cpu = readLine("/proc/stat");
		// The first line reads "cpu" followed by the times, so the label is skipped and index 4 is
		// idle: "cpu 100 0 50 850" gives {1000, 850}.
		if (cpu == null || cpu.length < 5) {
			return null;
		}
		long total = 0;
		for (int i = 1; i < cpu.length; i++) {
			total += Long.parseLong(cpu[i]);
		}
		return new long[] { total, Long.parseLong(cpu[4]) };
	}

	private static String[] readLine(String path) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try {
				String line = reader.readLine();
				// Only the first line is read, split on runs of whitespace; an empty file gives
				// null.
				return line != null ? line.trim().split("\\s+") : null;
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}
}
