/*
 * Reads device facts from Android's Build constants and system services: model, brand, OS release,
 * memory, external storage, IPv4 addresses, SIM operator and screen size. Each method is static
 * and asks the system at call time, so nothing is cached between calls. The memory and display
 * readings each go through a private helper that fills a fresh MemoryInfo or DisplayMetrics.
 */
package com.sydelix.phone.modules.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Device facts for the device-info screen: model, memory, storage, addresses, operator and screen.
 */
public class AgentUtil {

    public static String getMobileModel() {
        return Build.MODEL;
    }

    public static String getMobileBrand() {
        return Build.BRAND;
    }

    public static String getAndroidRelease() {
        return Build.VERSION.RELEASE;
    }

    /** Available memory in bytes. */
    public static long getAvailMemory(Context context) {
        return getMemoryInfo(context).availMem;
    }

    /** Total memory in bytes. */
    public static long getTotalMemory(Context context) {
        return getMemoryInfo(context).totalMem;
    }

    /**
     * A fresh MemoryInfo per call, so the available and total figures come from two separate
     * readings.
     */
    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi;
    }

    /** Size of the external storage in whole GB. */
    public static long getSDtotalSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The byte count is a long product, and the division truncates to whole GB: 64,000,000,000
        // bytes / 1,073,741,824 gives 59, not 60.
        return stat.getBlockSizeLong() * stat.getBlockCountLong() / (1024 * 1024 * 1024);
    }

    /** Free space of the external storage in whole GB. */
    public static long getSDavailableSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Counts only the blocks available to apps, so it can be below total minus used.
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong() / (1024 * 1024 * 1024);
    }

    /** The WLAN IPv4 address as dotted text; Android gives it as a little-endian int. */
    public static String getWIFILocalIpAdress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        // The low byte comes first; ip 0x0100A8C0 gives 192.168.0.1. The & 0xFF masks undo sign
        // extension when the high byte is 128 or more.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /** The first non-loopback IPv4 address of the network interfaces, or "" if there is none. */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when there are no interfaces, hence the check.
            // "First" follows the system's enumeration order, and IPv6 addresses are skipped.
            while (interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a SocketException, ends the search and falls through to "".
            LogUtil.log_error("getLocalIpAddress", e);
        }
        return "";
    }

    public static String getSimOperatorInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator gives the MCC+MNC code. Codes not listed below fall back to the operator
        // name the SIM reports, which can be empty.
        String operator = tm.getSimOperator();
        if (operator != null) {
            switch (operator) {
                case "46000":
                case "46002":
                case "46004":
                case "46007":
                case "46008":
                    return "中国移动";
                case "46001":
                case "46006":
                case "46009":
                    return "中国联通";
                case "46003":
                case "46005":
                case "46011":
                    return "中国电信";
            }
        }
        return tm.getSimOperatorName();
    }

    /** The screen diagonal in inches, e.g. "5.0990195135927845". */
    public static String getMeasureSpValue(Activity activity) {
        DisplayMetrics dm = getDisplayMetrics(activity);
        // Each side in inches is pixels / dpi, and the diagonal follows by Pythagoras: 1080/441
        // and 1920/441 give about 2.45 and 4.35, so about 5.0.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        return String.valueOf(Math.sqrt(x + y));
    }

    /** Width and height in px, e.g. "1080*1920". */
    public static String getResolutionValue(Activity activity) {
        DisplayMetrics dm = getDisplayMetrics(activity);
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // getMetrics can leave out system decoration such as the navigation bar, so both values
        // can be below the panel's real size.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }
}
