/*
 * Collects device identity, Wi-Fi state, OS build, telephony and CPU details into one nested JSON
 * object and returns it as a string. If building the JSON fails, it returns an empty string
 * instead. The telephony and Wi-Fi reads are each guarded against SecurityException, so a missing
 * permission only blanks those fields and does not abort the call.
 */
package com.obvifen.palm.stat;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.obvifen.palm.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息
 */
public class DeviceInfoStat {
    /**
     * Indexed by the value from TelephonyManager.getNetworkType, so the order must match those
     * constants; for example, 13 maps to "LTE".
     */
    private static final String networkTypes[] = {
      "UNKNOWN",
      "GPRS",
      "EDGE",
      "UMTS",
      "CDMA",
      "EVDO_0",
      "EVDO_A",
      "1xRTT",
      "HSDPA",
      "HSUPA",
      "HSPA",
      "IDEN",
      "EVDO_B",
      "LTE",
      "EHRPD",
      "HSPAP"
    };

    /**
     * Indexed by the value from getPhoneType; for example, 1 maps to "GSM".
     */
    private static final String phoneTypes[] = {
    		"NONE",
    		"GSM",
    		"CDMA",
    		"SIP"
    	};
    
    public static String get(Context ctx) {
        JSONObject root = new JSONObject();
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            String deviceId = "";
            String phoneNumber = "";
            String netType = "";
            String phoneType = "";
            String simOperatorName = "";
            // The fields are read in order, so a SecurityException partway through keeps the
            // values already read and leaves the later ones as empty strings.
            try {
                deviceId = tm.getDeviceId();
                phoneNumber = tm.getLine1Number();
                // Network types beyond the end of the table are reported as UNKNOWN.
                int netIndex = tm.getNetworkType();
                netType = netIndex >= 0 && netIndex < networkTypes.length
                        ? networkTypes[netIndex] : networkTypes[0];
                phoneType = phoneTypes[tm.getPhoneType()];
                simOperatorName = tm.getSimOperatorName();
            }catch(SecurityException e) {e.printStackTrace();}

            // Reported as disabled when the state cannot be read.
            int wiftState = WifiManager.WIFI_STATE_DISABLED;
            try {
                wiftState = wifi.getWifiState();
            }catch (SecurityException e) { e.printStackTrace();}
            // The result has dev_id and wifi at the top level, followed by the android, telephony
            // and cpu sub-objects.
            root.put("dev_id", deviceId);
            root.put("wifi", wiftState);
            JSONObject android = new JSONObject();
            android.put("ver_sdk", Build.VERSION.SDK_INT);
            android.put("ver_rel", Build.VERSION.RELEASE);
            android.put("model", Build.MODEL);
            android.put("product", Build.PRODUCT);
            android.put("manuf", Build.MANUFACTURER);
            root.put("android", android);
            JSONObject telephony = new JSONObject();
            telephony.put("number", phoneNumber);
            telephony.put("net_type", netType);
            telephony.put("phone_type", phoneType);
            telephony.put("sim_name", simOperatorName);
            root.put("telephony", telephony);
            JSONObject cpu = new JSONObject();
            cpu.put("model", Build.HARDWARE);
            // The core count and maximum frequency come from AppUtils and are stored as returned.
            cpu.put("cores", AppUtils.getNumCores());
            cpu.put("abi", Build.CPU_ABI);
            cpu.put("abi2", Build.CPU_ABI2);
            cpu.put("freq", AppUtils.getMaxCpuFreq());
            root.put("cpu", cpu);
            return root.toString();
        }catch (JSONException e){
            e.printStackTrace();
            // An empty string signals failure, so callers never receive partial JSON.
            return "";
        }
    }
}
