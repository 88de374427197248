/*
 * Writes each line to Logcat under the given tag at the matching priority, then hands it to the
 * next printer if one is set.
 */
package log;

import android.util.Log;

/**
 * Logcat printer
 *
 */
public final class LogcatPrinter extends ChainedLogPrinter {

    private LogcatPrinter() {
    }

    public static LogPrinter create() {
        return new LogcatPrinter();
    }

    @Override
    public void print(String message, int level, String tag, String rawMessage) {
        // A null message is dropped without reaching the next printer.
        if (message == null) {
            return;
        }

        switch (level) {
            case Log.DEBUG:
                Log.d(tag, message);
                break;
            case Log.WARN:
                Log.w(tag, message);
                break;
            case Log.ERROR:
                Log.e(tag, message);
                break;
            case Log.INFO:
                Log.i(tag, message);
                break;
            // VERBOSE, ASSERT and any other level are written at info priority.
            default:
                Log.i(tag, message);
                break;
        }

        if (next != null) {
            next.print(message, level, tag, rawMessage);
        }
    }
}
