/*
 * Builds one log line. At construction it captures the time, process id, thread id, and the file
 * and line of the stack frame chosen by depth. Message text is then added through append. header()
 * and messageText() return the two halves that toString() joins, so header() + messageText() gives
 * the same text.
 */
package log;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Logging record
 *
 */
public class LogRecord {

    private String fileName;

    private int lineNumber;

    private int processId;

    private String tag = null;

    /**
     * Replaced only when the constructor receives a non-null module.
     */
    private String module = "HA";

    private int level = 0;

    private long timeMillis = 0L;

    private long threadId = 0L;

    private int depth = 0;

    private final StringBuilder message = new StringBuilder();

    /**
     * capture() runs here, so the time, thread and caller recorded are those at creation, not at
     * printing.
     */
    LogRecord(int depth, String tag, int level, String module) {
        this.depth = depth;
        this.tag = tag;
        this.level = level;
        if (module != null) {
            this.module = module;
        }
        capture();
    }

    private StringBuilder appendHeader(StringBuilder result) {
        final SimpleDateFormat formatter
                = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        String levelText = LogLevel.getName(level);
        // Layout: [time LEVEL/tag/module pid:tid file:line].
        result.append('[');
        result.append(formatter.format(timeMillis));
        result.append(' ');
        result.append(levelText);
        result.append('/');
        result.append(tag);
        result.append('/');
        result.append(module);
        result.append(' ');
        result.append(processId).append(':');
        result.append(threadId).append(' ');
        result.append(fileName).append(':').append(lineNumber);
        result.append(']');
        return result;
    }

    private StringBuilder appendMessage(StringBuilder messageText) {
        // The leading space separates the message from the header's closing bracket.
        messageText.append(' ');
        messageText.append(message.toString());
        return messageText;
    }

    /**
     * capture
     *
     * @return current log record
     */
    private LogRecord capture() {
        timeMillis = System.currentTimeMillis();
        Thread currentThread = Thread.currentThread();
        threadId = currentThread.getId();
        processId = android.os.Process.myPid();

        StackTraceElement[] stackTraces = currentThread.getStackTrace();
        // depth indexes the current thread's trace; LogController passes 7 to reach a frame past
        // the logging calls. If the trace is shorter than that, fileName stays null and lineNumber
        // stays 0, which prints as "null:0".
        if (stackTraces.length > depth) {
            StackTraceElement stackTrace = stackTraces[depth];
            fileName = stackTrace.getFileName();
            lineNumber = stackTrace.getLineNumber();
        }
        return this;
    }

    /**
     * append content to the log message
     *
     * @param content attach
     * @return current log record
     */
    public <T> LogRecord append(T content) {
        message.append(content);
        return this;
    }

    /**
     * log header
     *
     * @return log header
     */
    public String header() {
        StringBuilder headerText = new StringBuilder();
        appendHeader(headerText);
        return headerText.toString();
    }

    /**
     * log message
     *
     * @return log message
     */
    public String messageText() {
        StringBuilder text = new StringBuilder();
        appendMessage(text);
        return text.toString();
    }

    /**
     * log text
     *
     * @return log text
     */
    @Override
    public String toString() {
        StringBuilder logText = new StringBuilder(4096);
        appendHeader(logText);
        appendMessage(logText);
        return logText.toString();
    }
}
