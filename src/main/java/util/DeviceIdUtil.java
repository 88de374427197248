package util;

import android.content.Context;
import android.provider.Settings;

/**
 * The id the app reports for this device.
 */
public final class DeviceIdUtil {

    private DeviceIdUtil() {
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
