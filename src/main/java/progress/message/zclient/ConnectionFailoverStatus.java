/*
 * Value object that pairs the broker's local failover state byte with its standby URLs; it is
 * built inside the package, as ConnectionFailoverStateManager does.
 */
package progress.message.zclient;

/**
 * The failover state that the broker last reported.
 */
public final class ConnectionFailoverStatus
{
    private final byte m_localState;
    private final String[] m_standbyURLs;

    ConnectionFailoverStatus(byte localState, String[] standbyURLs)
    {
        m_localState = localState;
        m_standbyURLs = standbyURLs;
    }

    public byte getLocalState()
    {
        return m_localState;
    }

    public String[] getStandbyURLs()
    {
        return m_standbyURLs;
    }
}
