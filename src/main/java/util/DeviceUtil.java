/*
 * Static lookups of the device model, the Android release, the current network type and this app's
 * version. Each call reads the system afresh, with no caching.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * The device and app facts sent with the launch requests.
 */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The active network's type, such as "WIFI" or "MOBILE", or "NONE" when offline. */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as no active network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Types other than Wi-Fi and mobile report the platform's type name, for example
        // "ETHERNET".
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "MOBILE" : info.getTypeName();
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        // A failed package lookup gives "" here and 0 for the version code, instead of throwing.
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            // Flags 0 asks for the basic package info, which already holds the version fields.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
