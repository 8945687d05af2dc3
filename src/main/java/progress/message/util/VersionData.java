/*
 * Holds a product name, its major, minor and point version and its build number, all fixed at
 * construction, and formats them for display.
 */
package progress.message.util;

/**
 * A product name and its version figures.
 */
public final class VersionData
{
    private final String m_name;
    private final short m_majorVersion;
    private final byte m_minorVersion;
    private final byte m_pointVersion;
    private final int m_buildNumber;

    public VersionData(String name, short majorVersion, byte minorVersion, byte pointVersion, int buildNumber)
    {
        m_name = name;
        m_majorVersion = majorVersion;
        m_minorVersion = minorVersion;
        m_pointVersion = pointVersion;
        m_buildNumber = buildNumber;
    }

    public String toString()
    {
        // For example, name "Server", 8, 2, 1 and build 45 give "Server 8.2.1 Build 45"; the byte
        // fields print as signed numbers.
        return m_name + " " + m_majorVersion + "." + m_minorVersion + "." + m_pointVersion + " Build " + m_buildNumber;
    }
}
