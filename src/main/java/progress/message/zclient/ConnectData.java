/*
 * Holds the two values that a successful connect handshake produces, the socket id and the client
 * security context, set once in the constructor and read through getters.
 */
package progress.message.zclient;

/**
 * What a successful connect handshake yields.
 */
public final class ConnectData
{
    private final long m_socketId;
    private final ClientSecurityContext m_securityContext;

    public ConnectData(long socketId, ClientSecurityContext csc)
    {
        m_socketId = socketId;
        m_securityContext = csc;
    }

    public long getSocketId()
    {
        return m_socketId;
    }

    public ClientSecurityContext getSecurityContext()
    {
        return m_securityContext;
    }
}
