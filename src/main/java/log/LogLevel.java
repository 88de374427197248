/*
 * Maps an android.util.Log priority constant to its upper-case name.
 */
package log;

import android.util.Log;

/**
 * Names of the android.util.Log priorities, as written in a record's header.
 */
public final class LogLevel {

    private LogLevel() {
    }

    public static String getName(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            case Log.ASSERT:
                return "ASSERT";
            // Any value outside VERBOSE through ASSERT, such as 0, gives UNKNOWN instead of
            // failing.
            default:
                return "UNKNOWN";
        }
    }
}
