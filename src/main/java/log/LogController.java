package log;

import android.util.Log;

/**
 * Log Control
 *
 */
public class LogController {

    /**
     * Static, so every controller writes through the same printer chain.
     */
    private static LogPrinter printer = LogcatPrinter.create();

    private String tag;

    /**
     * With INFO as the threshold, DEBUG lines are filtered even while logging is enabled.
     */
    private int level = Log.INFO;

    /**
     * Starts false, so isLoggable returns false for every level until this flag is set.
     */
    private boolean enabled = false;//false close debug print  true open debug print 

    /**
     * create a log record
     *
     * @param level   log level
     * @param message log message
     * @return one record
     */
    private LogRecord createRecord(int level, String log_module, String message) {
        // Depth 7 selects the stack frame whose file and line go into the header. Adding or
        // removing a call between the public Logger method and here shifts which frame is
        // reported.
        LogRecord logRecord = new LogRecord(7, tag, level, log_module);
        logRecord.append(message);
        return logRecord;
    }

    /**
     * export log
     *
     * @param level   log level
     * @param message log message
     */
    public void log(int level, String log_module, String message) {
        if (isLoggable(level)) {
            LogRecord logRecord = createRecord(level, log_module, message);
            String line = logRecord.header() + logRecord.messageText();

            // The printer gets the full header-plus-text line, plus the module and the raw message
            // separately.
            printer.print(line, level, log_module, message);
        }
    }

    public boolean isLoggable(int level) {
        return enabled && level >= this.level;
    }
}
