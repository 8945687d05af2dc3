package progress.message.zclient;

import java.io.UTFDataFormatException;

import progress.message.msg.IMgram;

/**
 * A received mgram on its way to the user, and the bytes it holds in the sorter.
 */
public final class Envelope
{
    private final IMgram m_mgram;
    private final boolean m_remote;
    private final Connection m_connection;
    private final IMessageProtection m_mp;
    private int m_length;
    private ConnectionInfo m_ackCommitListener;

    public Envelope(IMgram mgram, boolean remote, Connection connection, IMessageProtection mp)
        throws UTFDataFormatException
    {
        this(mgram, remote, connection, mp, -1);
    }

    /**
     * @param length the length that the sorter counts, or -1 for the true length
     */
    public Envelope(IMgram mgram, boolean remote, Connection connection, IMessageProtection mp, int length)
        throws UTFDataFormatException
    {
        m_mgram = mgram;
        m_remote = remote;
        m_connection = connection;
        m_mp = mp;
        m_length = length;
    }

    public IMgram getMgram()
    {
        return m_mgram;
    }

    public Connection getConnection()
    {
        return m_connection;
    }

    public int trueLength()
    {
        byte[] body = m_mgram.getRawBody();
        return body == null ? 0 : body.length;
    }

    public int length()
    {
        return m_length < 0 ? trueLength() : m_length;
    }

    public void overrideLength(int length)
    {
        m_length = length;
    }

    public void setAckCommitListener(ConnectionInfo listener)
    {
        m_ackCommitListener = listener;
    }
}
