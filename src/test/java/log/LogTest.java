/*
 * Tests three things. LogRecord's header and message text, that Logger writes nothing while
 * disabled, and that LogcatPrinter writes to logcat and forwards each line to its next printer.
 * ShadowLog captures everything android.util.Log receives.
 */
package log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void recordHeaderNamesTimeLevelTagModuleProcessAndCaller() {
        // depth 3: getStackTrace, capture, the constructor, then this method
        LogRecord record = new LogRecord(3, "tag", Log.WARN, "pay").append("hello").append(42);
        String header = record.header();
        // The pattern requires a millisecond timestamp, the level name, tag and module, then
        // pid:thread id, then the caller as LogTest.java with a line number. That shows depth 3
        // lands on this test method.
        assertTrue(header, header.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} WARN/tag/pay "
                + android.os.Process.myPid() + ":" + Thread.currentThread().getId() + " LogTest\\.java:\\d+]"));
        assertEquals(" hello42", record.messageText());
        assertEquals(header + " hello42", record.toString());
        // A null module shows as HA in the header.
        assertTrue(new LogRecord(3, "t", Log.ERROR, null).header().contains(" ERROR/t/HA "));
    }

    @Test
    public void recordDeeperThanTheStackLeavesTheCallerUnknown() {
        // A depth far past the stack's length must not throw; the caller part then reads null:0.
        assertTrue(new LogRecord(10_000, "t", Log.INFO, "m").header().endsWith(" null:0]"));
    }

    @Test
    public void loggerWritesNothingWhileItsControllerIsDisabled() {
        // Clearing first keeps log lines from earlier tests out of the emptiness check below.
        ShadowLog.clear();
        Logger.debug("m", "d");
        Logger.info("m", "i");
        Logger.warn("m", "w");
        Logger.error("m", "e");
        Logger.warnTagged("sub", "%s", "x");
        assertFalse(Logger.isDebugEnabled() || Logger.isInfoEnabled() || Logger.isWarnEnabled());
        assertTrue(ShadowLog.getLogs().isEmpty());
    }

    @Test
    public void logcatPrinterWritesAtTheRecordsLevelAndPassesTheLineOn() {
        ShadowLog.clear();
        final List<String> forwarded = new ArrayList<>();
        LogcatPrinter printer = (LogcatPrinter) LogcatPrinter.create();
        printer.next = (message, level, tag, raw) -> forwarded.add(level + " " + tag + " " + message + " " + raw);
        printer.print("line", Log.ERROR, "mod", "raw");
        printer.print("verbose", Log.VERBOSE, "mod", "v");
        // A null message is dropped, neither logged nor forwarded, which is why both counts below
        // are 2. The VERBOSE line comes out at INFO level.
        printer.print(null, Log.ERROR, "mod", "dropped");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("mod");
        assertEquals(2, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("line", logs.get(0).msg);
        assertEquals(Log.INFO, logs.get(1).type);
        assertEquals(2, forwarded.size());
        assertEquals(Log.ERROR + " mod line raw", forwarded.get(0));
    }
}
