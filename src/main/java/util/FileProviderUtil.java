package util;

import android.content.Context;

/**
 * The authority of the app's FileProvider.
 */
public final class FileProviderUtil {

    private FileProviderUtil() {
    }

    /** packageName + ".provider". */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".provider";
    }
}
