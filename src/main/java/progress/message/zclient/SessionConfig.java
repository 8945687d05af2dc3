package progress.message.zclient;

import java.io.PrintStream;

/**
 * Session-wide settings and the log that the client's threads write to.
 */
public final class SessionConfig
{
    public static final int SEVERE = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;

    /** capture and dump the mgram history of each connection */
    public static boolean DIAG_MGRAM_HISTORY = false;

    /** the capture filters: null matches every user and application id */
    public static String CAPTURE_FILTER_UID = null;
    public static String CAPTURE_FILTER_APPID = null;

    /** milliseconds to wait for each reply while connecting */
    public static int CONNECT_RESPONSE_TIMEOUT = 30000;

    public static int LISTENER_CAPTURE_BUFFER_SIZE = 8192;

    public static int IO_SECURITY_BUFFER_SIZE = 8192;

    /** true only when this code runs inside a broker */
    public static boolean IN_BROKER = false;

    /** the oldest session version this client speaks */
    static final byte MIN_CLIENT_SESSION_VER = 24;

    private static PrintStream s_log = null;

    public static PrintStream getLog()
    {
        return s_log == null ? System.err : s_log;
    }

    public static void setLog(PrintStream log)
    {
        s_log = log;
    }

    public static int getLevelWarning()
    {
        return WARNING;
    }

    public static int getLevelInfo()
    {
        return INFO;
    }

    public static void logln(String s)
    {
        getLog().println(s);
    }

    public static void logMessage(String s, int level)
    {
        logln(levelName(level) + ": " + s);
    }

    public static void logMessage(Throwable t, int level)
    {
        logMessage(null, t, level);
    }

    public static void logMessage(String s, Throwable t, int level)
    {
        PrintStream log = getLog();
        synchronized (log)
        {
            logMessage(s == null ? t.toString() : s + " " + t, level);
            t.printStackTrace(log);
        }
    }

    private static String levelName(int level)
    {
        return level == SEVERE ? "SEVERE" : (level == WARNING ? "WARNING" : "INFO");
    }

    public static boolean matchCaptureFilterToUidAppid(String uid, String appid)
    {
        return (CAPTURE_FILTER_UID == null || CAPTURE_FILTER_UID.equals(uid)) &&
            (CAPTURE_FILTER_APPID == null || CAPTURE_FILTER_APPID.equals(appid));
    }

    public static boolean isClientSessionVersionSupported(byte version)
    {
        return version >= MIN_CLIENT_SESSION_VER && version <= Version.SESSION_VER;
    }

    public static byte getLatestSupportedClientSessionVers()
    {
        return Version.SESSION_VER;
    }
}
