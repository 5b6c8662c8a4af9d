/*
 * Static helpers that read device, network, SIM and installed-app details from Android system
 * services. Most methods take a Context. When it, or the telephony service, is missing, they log
 * and return a default: null, "", -1 or 4, depending on the method. getDeviceId keeps a random
 * fallback ID in a static field guarded by the class lock, so every caller in the process sees the
 * same value.
 */
package com.evvilio.common.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

/**
 * Device的一些工具方法
 */
public class DeviceUtils {

	private static final String TAG = DeviceUtils.class.getSimpleName();

	/**
	 * Created on the first call where the telephony service reports no device ID, then reused for
	 * the rest of the process.
	 */
	private static String sRandomDeviceId;

	/**
	 * Logs and returns null when ctx is null; callers treat null as "no telephony service".
	 */
	private static TelephonyManager getTelephonyManager(Context ctx) {
		TelephonyManager manager = null;
		if (ctx == null) {
			Log.i(TAG, "getDeviceId()---> context参数不能为空......");
		} else {
			manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return manager;
	}

	/**
	 * Null when the telephony service is unavailable; otherwise whatever the SIM serial query
	 * returns, which may itself be null.
	 */
	public static String getSimCardId(Context ctx) {
		String simCardId = null;
		TelephonyManager tm = getTelephonyManager(ctx);
		if (tm == null) {
			Log.i(TAG, "getDeviceId()---> TelephonyManager不能为空....");
		} else {
			simCardId = tm.getSimSerialNumber();
		}
		return simCardId;
	}

	public static String getDeviceId(Context ctx) {
		// Returns "" when the telephony service is unavailable; the random fallback is used only
		// when the service exists but reports a null or empty ID.
		String deviceId = "";
		TelephonyManager tm = getTelephonyManager(ctx);
		if (tm == null) {
			Log.i(TAG, "getDeviceId()---> TelephonyManager不能为空....");
		} else {
			deviceId = (tm == null) ? "" : tm.getDeviceId();
			if (TextUtils.isEmpty(deviceId)) {
				Log.i(TAG, "getDeviceId()---> deviceId is null!");
				// The class lock makes the null check and the assignment one step, so callers on
				// different threads cannot create two different IDs.
				synchronized (DeviceUtils.class) {
					if (sRandomDeviceId == null) {
						// A UUID string is 36 characters in groups of 8-4-4-4-12, so cutting at 32
						// keeps all four hyphens and drops the last four characters of the final
						// group.
						deviceId = UUID.randomUUID().toString();
						if (deviceId != null && deviceId.length() > 32) {
							deviceId = deviceId.substring(0, 32);
						}
						sRandomDeviceId = deviceId;
					}
					deviceId = sRandomDeviceId;
				}
			}
		}
		return deviceId;
	}

	public static int getNetworkType(Context ctx) {
		// Maps the state to codes: WIFI 1, MOBILE 2, GPRS 3, OTHER 4, and -1 when there is no
		// context or no active network.
		int netType = -1;
		NetworkState state = getNetWorkType(ctx);
		if (state != null) {
			switch (state) {
			case WIFI:
				netType = 1;
				break;
			case MOBILE:
				netType = 2;
				break;
			case GPRS:
				netType = 3;
				break;
			default:
				netType = 4;
				break;
			}
		}
		return netType;
	}

	public static enum NetworkState {
		GPRS, MOBILE, WIFI, OTHER
	};

	private static NetworkState getNetWorkType(Context ctx) {
		NetworkState type = null;
		if (ctx == null) {
			Log.i(TAG, "getNetWorkType()---> context参数不能为空....");
		} else {
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null) {
				// Any active connection starts as OTHER. A link that is not Wi-Fi changes only if
				// its telephony network type is one of the listed cases, so an LTE link stays
				// OTHER.
				type = NetworkState.OTHER;
				if ("WIFI".equalsIgnoreCase(netInfo.getTypeName())) {
					type = NetworkState.WIFI;
				} else {
					TelephonyManager tm = (TelephonyManager) ctx
							.getSystemService(Context.TELEPHONY_SERVICE);
					int networkType = tm.getNetworkType();
					switch (networkType) {
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_CDMA:
						type = NetworkState.GPRS;
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
						type = NetworkState.MOBILE;
						break;
					}
				}
			}
		}
		return type;
	}

	public static int getServiceProvider(Context ctx) {
		int serviceProvider = 4;
		TelephonyManager tm = getTelephonyManager(ctx);
		if (tm == null) {
			Log.i(TAG, "getServiceProvider()---> TelephonyManager不能为空....");
		} else {
			// The operator string is the MCC followed by the MNC, and substring(3) drops the
			// three-digit MCC. For "12301" the MNC is "01", so the method returns 3; an MNC not
			// listed returns -1, and an empty or null string returns 4.
			String IMSI = tm.getNetworkOperator();
			if (IMSI == null || "".equals(IMSI)) {
				serviceProvider = 4;
			} else {
				serviceProvider = -1;
				String provider = IMSI.substring(3);

				if ("00".equals(provider)) {
					return 1;
				} else if ("01".equals(provider)) {
					return 3;
				} else if ("03".equals(provider)) {
					return 2;
				}
			}
		}
		return serviceProvider;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getTelephoneNumber(Context ctx) {
		String number = "";
		TelephonyManager tm = getTelephonyManager(ctx);
		if (tm == null) {
			Log.i(TAG, "getTelephoneNumber()---> TelephonyManager为空!");
		} else {
			number = tm.getLine1Number();
		}
		return number;
	}

	public static String getDeviceMacAddress(Context ctx) {
		// Only a null context gives ""; otherwise the result is whatever WifiInfo reports.
		if (ctx == null) {
			return "";
		}
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	public static List<PackageInfo> getAppListFromPackageManager(Context ctx) {
		// Returns every installed package, not only launchable ones, or null when ctx is null.
		List<PackageInfo> installedPackages = null;
		if (ctx != null) {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PackageManager packageManager = ctx.getPackageManager();
			installedPackages = packageManager.getInstalledPackages(0);
		}
		return installedPackages;
	}

	public static List<PackageInfo> getInsatlledAppList(Context ctx) {
		if (ctx == null) {
			return null;
		} else {
			List<PackageInfo> sysApps = getAppListFromPackageManager(ctx);
			List<PackageInfo> tempList = new ArrayList<PackageInfo>();
			PackageManager packageManager = ctx.getPackageManager();
			// Keeps only packages without FLAG_SYSTEM, so apps flagged as system are dropped; each
			// label is loaded only for the log line.
			for (PackageInfo pi : sysApps) {
				if (pi != null) {
					Log.i(TAG, "convertToAppInfo()--->" + (pi.applicationInfo.loadLabel(packageManager).toString()) + pi.packageName + ", " + pi.versionName + ", " + pi.versionCode);
					boolean isSystem = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
					if (!isSystem) {
						tempList.add(pi);
					}
				}
			}
			return tempList;
		}
	}

	public static void openApp(String packageName, Context context) {
		if (!TextUtils.isEmpty(packageName) && context != null) {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = null;

			try {
				// A package that is not installed is logged, and the method returns without
				// launching anything.
				pi = pm.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(TAG, "openApp()--->", e);
				return;
			}

			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(pi.packageName);

			List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);

			// Only the first launcher activity found for the package is started; if the package
			// has none, nothing happens.
			ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
			if (ri != null) {
				String pkgName = ri.activityInfo.packageName;
				String className = ri.activityInfo.name;

				Intent intent = new Intent(Intent.ACTION_MAIN);
				// 从非Activity的Context启动时需要此标志
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// 这个标志可从外部启动应用程序,比如从桌面快捷方式启动
				intent.addCategory(Intent.CATEGORY_LAUNCHER);

				// 由包名和类名构造ComponentName
				ComponentName cn = new ComponentName(pkgName, className);

				intent.setComponent(cn);
				context.startActivity(intent);
			}
		}
	}

	public static String getIpAddress() {
		try {
			// Returns the first non-loopback address of the first interface that has one, IPv4 or
			// IPv6 depending on enumeration order; null if no such address exists or listing the
			// interfaces throws.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ipaddress = inetAddress.getHostAddress()
								.toString();
						return ipaddress;
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("WifiPreference IpAddress", ex.toString());
		}
		return null;
	}

	/**
	 * Returns "" when the package is not found or has no version name; any exception, including
	 * one from a null context, is printed and swallowed.
	 */
	public static String getAppVersionName(Context context, String pkg) {
		String strVersion = "";
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(pkg, 0);
			strVersion = packageInfo.versionName;

			if (TextUtils.isEmpty(strVersion)) {
				strVersion = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strVersion;
	}

	/**
	 * Returns 0 whenever the package info cannot be read; exceptions are printed and swallowed as
	 * in getAppVersionName.
	 */
	public static int getAppVersionCode(Context context, String pkg) {
		int versionCode = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(pkg, 0);
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return versionCode;
	}
}
