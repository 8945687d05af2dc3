package progress.message.zclient;

/**
 * What the connect handshake agreed on security, and the keys of the QOP layer.
 */
public final class ClientSecurityContext
{
    private final boolean m_securityEnabled;
    private final boolean m_qopSecurityEnabled;
    private byte[] m_sessionKey;
    private byte[] m_digestKey;

    public ClientSecurityContext(boolean securityEnabled, boolean qopSecurityEnabled)
    {
        m_securityEnabled = securityEnabled;
        m_qopSecurityEnabled = qopSecurityEnabled;
    }

    public boolean isSecurityEnabled()
    {
        return m_securityEnabled;
    }

    public boolean isQopSecurityEnabled()
    {
        return m_qopSecurityEnabled;
    }

    public byte[] getSessionKey()
    {
        return m_sessionKey;
    }

    public void setSessionKey(byte[] key)
    {
        m_sessionKey = key;
    }

    public byte[] getDigestKey()
    {
        return m_digestKey;
    }

    public void setDigestKey(byte[] key)
    {
        m_digestKey = key;
    }

    public void dump(StringBuffer buf)
    {
        buf.append("Security enabled=").append(m_securityEnabled)
           .append(", QOP security enabled=").append(m_qopSecurityEnabled)
           .append(", keys set=").append(m_sessionKey != null).append('\n');
    }
}
