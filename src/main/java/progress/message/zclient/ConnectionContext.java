package progress.message.zclient;

import progress.message.net.ISocket;

/**
 * The socket of a connection and the sender that writes to it.
 */
public final class ConnectionContext
{
    private final ISocket m_socket;
    private final ClientSender m_sender;

    ConnectionContext(ISocket socket, ClientSender sender)
    {
        m_socket = socket;
        m_sender = sender;
    }

    public ISocket getSocket()
    {
        return m_socket;
    }

    public ClientSender getClientSender()
    {
        return m_sender;
    }
}
