package util;

import log.Logger;

/**
 * The app's log calls. Each hands on to {@link Logger} directly, so that the record's caller frame
 * (LogController's depth) is the line that called LogUtil.
 */
public final class LogUtil {

    private static final String MODULE = "jdd";

    private LogUtil() {
    }

    public static void log(String message) {
        Logger.debug(MODULE, message);
    }

    public static void d(String message) {
        Logger.debug(MODULE, message);
    }

    public static void debug(String message) {
        Logger.debug(MODULE, message);
    }

    public static void verbose(String message) {
        Logger.debug(MODULE, message);
    }

    public static void logWithTag(String tag, String message) {
        Logger.debug(tag, message);
    }

    public static void info(String message) {
        Logger.info(MODULE, message);
    }

    public static void e(String message) {
        Logger.error(MODULE, message);
    }

    public static void error(String message) {
        Logger.error(MODULE, message);
    }
}
