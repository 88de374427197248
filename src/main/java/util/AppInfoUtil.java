package util;

import android.content.Context;

/**
 * The app's version as the H5 pages ask for it.
 */
public final class AppInfoUtil {

    private AppInfoUtil() {
    }

    /** The version name, such as "1.0". */
    public static String getAppVersion(Context context) {
        return DeviceUtil.getVersionName(context);
    }
}
