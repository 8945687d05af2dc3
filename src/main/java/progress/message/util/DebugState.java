/*
 * Parses the debug property once, during class initialization, into a name-to-flags table and a
 * name-to-callback table, then answers lookups by the first word of a name. GLOBAL_DEBUG_ON is
 * true whenever the property is set, even if no entry parses.
 */
package progress.message.util;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Debug settings, read once from the system property DEBUG_PROPERTY:
 * comma separated NAME=FLAGS[:CALLBACK_CLASS] entries, flags as Integer.decode reads them.
 */
public final class DebugState
{
    public static final String DEBUG_PROPERTY = "progress.message.debug";

    private static final Hashtable s_flags = new Hashtable();
    private static final Hashtable s_callbacks = new Hashtable();

    /**
     * Declared after the two tables because static initializers run in order; init would otherwise
     * find them null.
     */
    public static final boolean GLOBAL_DEBUG_ON = init(System.getProperty(DEBUG_PROPERTY));

    private static boolean init(String setting)
    {
        if (setting == null)
            return false;

        StringTokenizer entries = new StringTokenizer(setting, ",");
        while (entries.hasMoreTokens())
        {
            String entry = entries.nextToken().trim();
            int eq = entry.indexOf('=');
            // Entries without '=' or with an empty name are skipped.
            if (eq <= 0)
                continue;
            String value = entry.substring(eq + 1);
            int colon = value.indexOf(':');
            if (colon >= 0)
            {
                // For example, "Conn=0x10:my.Cb" stores flags 16 and callback "my.Cb" under
                // "Conn", while "Conn=4" stores flags 4 and no callback.
                s_callbacks.put(entry.substring(0, eq), value.substring(colon + 1));
                value = value.substring(0, colon);
            }
            // A value that Integer.decode rejects throws NumberFormatException out of class
            // initialization; a repeated name keeps the last flags.
            s_flags.put(entry.substring(0, eq), Integer.decode(value));
        }
        return true;
    }

    public static int getDiagnosticFlags(String name)
    {
        Integer flags = (Integer)s_flags.get(getFirstToken(name));
        // A name with no configured entry reads as 0.
        return flags == null ? 0 : flags.intValue();
    }

    public static String getCallback(String name)
    {
        return (String)s_callbacks.get(getFirstToken(name));
    }

    /**
     * The text before the first blank, so "ClientListener conn (url)" matches "ClientListener".
     */
    public static String getFirstToken(String name)
    {
        int blank = name.indexOf(' ');
        return blank < 0 ? name : name.substring(0, blank);
    }
}
