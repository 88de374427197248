package util;

import android.content.Context;

/**
 * The authority of the app's FileProvider.
 */
public final class FileProviderUtil {

    private FileProviderUtil() {
    }

    /** packageName + ".provider", the authority H5BridgeOtherActivity also names directly. */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".provider";
    }
}
