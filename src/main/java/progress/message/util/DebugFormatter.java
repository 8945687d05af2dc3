/*
 * Builds one debug line per call from an optional wall-clock time, the calling thread's name, a
 * component name and the text. A single shared instance serves all threads.
 */
package progress.message.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats debug lines: time, thread, name and text.
 */
public final class DebugFormatter
{
    public static final DebugFormatter MULTI_THREAD = new DebugFormatter();

    private final SimpleDateFormat m_timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    private DebugFormatter()
    {
    }

    public String format(String name, String s)
    {
        return format(name, s, true);
    }

    public String format(String name, String s, boolean addTS)
    {
        StringBuilder sb = new StringBuilder();
        if (addTS)
        {
            // SimpleDateFormat is not thread-safe, so the shared formatter is locked while it
            // formats.
            synchronized (m_timeFormat)
            {
                sb.append(m_timeFormat.format(new Date())).append(' ');
            }
        }
        sb.append('[').append(Thread.currentThread().getName()).append("] ");
        // For example, name "Conn" and text "up" at noon on thread main give "12:00:00.000 [main]
        // Conn: up".
        sb.append(name).append(": ").append(s);
        return sb.toString();
    }
}
