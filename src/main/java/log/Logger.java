package log;

import android.util.Log;

/**
 * Log Util
 *
 */
public abstract class Logger {

    /**
     * All static methods share this one controller, so its enabled flag and level gate every call
     * from every module.
     */
    private static LogController controller = new LogController();

    /**
     * debug log
     *
     * @param message log message
     */
    public static void debug(String log_module, String message) {
        controller.log(Log.DEBUG, log_module, message);
    }

    /**
     * debug log
     *
     * @param message log message
     */
    public static void debugFormat(String log_module, String message, Object... args) {
        // The level is checked before String.format, so disabled calls skip formatting. A null
        // message is dropped instead of being formatted.
        if (isDebugEnabled() && message != null) {
            debug(log_module, String.format(message, args));
        }
    }

    /**
     * check debug log switch
     *
     * @return debug log switch
     */
    public static boolean isDebugEnabled() {
        return controller.isLoggable(Log.DEBUG);
    }

    /**
     * info log
     *
     * @param message log message
     */
    public static void info(String log_module, String message) {
        controller.log(Log.INFO, log_module, message);
    }

    /**
     * info log
     *
     * @param message log message
     */
    public static void infoFormat(String log_module, String message, Object... args) {
        // As in debugFormat, formatting runs only when INFO passes the controller, and a null
        // message logs nothing.
        if (isInfoEnabled() && message != null) {
            info(log_module, String.format(message, args));
        }
    }

    /**
     * check info log switch
     *
     * @return info log switch
     */
    public static boolean isInfoEnabled() {
        return controller.isLoggable(Log.INFO);
    }

    /**
     * warn log
     *
     * @param message log message
     */
    public static void warn(String log_module, String message) {
        controller.log(Log.WARN, log_module, message);
    }

    /**
     * warn log
     *
     * @param message log message
     */
    public static void warnTagged(String subsystem, String message, Object... args) {
        // Formatting is skipped when WARN is filtered or the message is null.
        if (isWarnEnabled() && message != null) {
            message = String.format(message, args);
            // The module handed to warn is the subsystem with a fixed prefix, so every call here
            // logs under a prefixed module name.
            warn("HiAnalytics_" + subsystem, message);
        }
    }

    /**
     * check warn log switch
     *
     * @return warn log switch
     */
    public static boolean isWarnEnabled() {
        return controller.isLoggable(Log.WARN);
    }

    /**
     * error log
     *
     * @param message log message
     */
    public static void error(String log_module, String message) {
        controller.log(Log.ERROR, log_module, message);
    }
}
