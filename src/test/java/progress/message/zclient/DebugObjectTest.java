/*
 * Checks DebugObject's flag-driven output. Names with nonzero flags in the build's debug property
 * write to the SessionConfig log and reach the callback class named for them, while names with
 * zero flags and names not listed write nothing, both per instance and through the static
 * class_debug. Each test sends the log to an in-memory buffer, and the After method sets it back
 * to null.
 */
package progress.message.zclient;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The build sets progress.message.debug=DebugProbe=0x480:progress.message.zclient.DebugObjectTest$Callback,QuietProbe=0
 */
public class DebugObjectTest
{
    /**
     * The callback class is named in the debug property rather than passed in, so it records into
     * a static list that the tests can read.
     */
    static final List CALLS = new ArrayList();

    public static class Callback implements IDebugCallback
    {
        public void callback(String text, int method, Object params)
        {
            CALLS.add(text + ":" + method);
        }
    }

    private final ByteArrayOutputStream m_log = new ByteArrayOutputStream();

    private String logOf(DebugObject d, String text)
    {
        // autoflush makes sure the debug text is already in m_log when toString reads it.
        SessionConfig.setLog(new PrintStream(m_log, true));
        d.debug(text);
        return m_log.toString();
    }

    @After
    public void resetLog()
    {
        SessionConfig.setLog(null);
    }

    @Test
    public void flaggedNameLogsAndCallsItsCallbackClass()
    {
        // The instance name starts with the listed name DebugProbe, which is enough for it to get
        // that name's flags.
        DebugObject d = new DebugObject("DebugProbe one");
        assertTrue(d.getDebug());
        String line = logOf(d, "hello");
        assertTrue(line, line.contains("DebugProbe one: hello"));
        // Besides the name and text, each log line carries the name of the calling thread.
        assertTrue(line, line.contains(Thread.currentThread().getName()));
        d.callback("cb", 3, null);
        // The last entry is checked, not the only one, because CALLS is static and keeps calls
        // from earlier tests.
        assertEquals("cb:3", CALLS.get(CALLS.size() - 1));
    }

    @Test
    public void zeroFlagsAndUnknownNamesStaySilent()
    {
        assertEquals("", logOf(new DebugObject("QuietProbe"), "x"));
        DebugObject unknown = new DebugObject("Nobody");
        assertEquals("", logOf(unknown, "x"));
        // A name that is not listed has no flags, so even the full mask 0xFFFF matches nothing.
        assertFalse(unknown.checkDebugFlags(0xFFFF));
    }

    @Test
    public void classDebugUsesTheClassFlags()
    {
        SessionConfig.setLog(new PrintStream(m_log, true));
        DebugObject.class_debug("DebugProbe", "by class");
        // QuietProbe's flags are 0, so class_debug writes nothing for it.
        DebugObject.class_debug("QuietProbe", "not shown");
        assertTrue(m_log.toString().contains("DebugProbe: by class"));
        assertFalse(m_log.toString().contains("not shown"));
    }
}
