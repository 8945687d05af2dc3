package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.LinkedList;

import javax.crypto.Cipher;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.strm.StreamFactory;
import progress.message.util.ICompressionFactory;
import progress.message.zclient.xonce.MgramTrace;

/**
 * The sending side of the link: writes the mgrams of every channel of one socket.
 */
public final class ClientSender extends DebugObject
{
    private static final int HISTORY_SIZE = 100;

    private final Connection m_connection;
    private final ISocket m_socket;
    private final OutputStream m_sockOut;

    // the stream that mgrams are written to, with compression when agreed
    OutputStream m_out;

    private final HashSet m_channels = new HashSet();
    private byte m_sessionVer = 0;
    private byte m_mgramVersion = 0;
    private IMessageProtection m_mp = null;
    private boolean m_pingPending = false;
    private boolean m_flowControlled = false;
    private final LinkedList m_history = new LinkedList();
    private final boolean m_keepHistory;

    ClientSender(Connection connection, ISocket socket) throws IOException
    {
        super("ClientSender");
        m_connection = connection;
        m_socket = socket;
        m_out = m_sockOut = StreamFactory.getSenderOutputStream(socket);
        m_channels.add(new Integer(0));
        // kept under the listener's rule: the setting or debug flag 8192, and the capture filter
        m_keepHistory = (SessionConfig.DIAG_MGRAM_HISTORY || checkDebugFlags(8192)) &&
            SessionConfig.matchCaptureFilterToUidAppid(connection.getEffectiveUid(), connection.getApplicationId());
    }

    /**
     * Writes the mgram; a failed write closes the socket, so that the listener reports the drop.
     */
    public synchronized void send(IMgram m)
    {
        try
        {
            if (m_sessionVer != 0)
            {
                m.setSessionVersion(m_sessionVer);
            }
            if (m_mp != null)
            {
                m.writeMgramToStream(m_out, m_mp, m_connection.getSecurityContext().getDigestKey());
            }
            else
            {
                m.writeMgramToStream(m_out);
            }
            m_out.flush();
            if (m_keepHistory)
            {
                m_history.add(MgramTrace.diagnosticString("sent ", m_connection, m));
                if (m_history.size() > HISTORY_SIZE)
                {
                    m_history.removeFirst();
                }
            }
        }
        catch (Exception e)
        {
            if (DEBUG) { debug("send failed", e); }
            try
            {
                m_socket.close();
            }
            catch (IOException ignore)
            {
            }
        }
    }

    void setSessionVer(byte sessionVer)
    {
        m_sessionVer = sessionVer;
    }

    void setMgramVersion(byte version)
    {
        m_mgramVersion = version;
    }

    /**
     * Switches the socket stream to the agreed stream version and puts compression above it.
     */
    void convertStream(byte streamVersion, byte streamFlags, ICompressionFactory cf)
        throws IOException
    {
        StreamFactory.setupSegmentedOutputStream(m_sockOut, streamVersion, streamFlags);
        if (cf != null)
        {
            m_out = cf.getDeflaterOutputStream(m_sockOut, m_connection);
        }
    }

    /**
     * From now on every mgram body is encrypted with the session key and digested.
     */
    void setupSecurity(IMessageProtection mp, byte[] sessionKey) throws GeneralSecurityException
    {
        mp.init(Cipher.ENCRYPT_MODE, sessionKey);
        m_mp = mp;
    }

    synchronized void addChannel(int channel)
    {
        m_channels.add(new Integer(channel));
    }

    /**
     * Stops sending for the channel.
     *
     * @return whether any channel is still alive on this socket
     */
    synchronized boolean kill(boolean flush, int channel, boolean fromErrorThatCausesReconnect)
    {
        m_channels.remove(new Integer(channel));
        return !m_channels.isEmpty();
    }

    /**
     * Sends a ping request, unless the previous one is still unanswered: then the broker is
     * taken for gone and the socket is closed.
     */
    void ping()
    {
        synchronized (this)
        {
            if (!m_pingPending)
            {
                m_pingPending = true;
                IMgram m = MgramFactory.getMgramFactory().buildPingRequest(0);
                send(m);
                return;
            }
        }
        try
        {
            m_socket.close();
        }
        catch (IOException ignore)
        {
        }
    }

    synchronized void clearPing()
    {
        m_pingPending = false;
    }

    void setFlowControlled(boolean flowControlled)
    {
        m_flowControlled = flowControlled;
    }

    public boolean isFlowControlled()
    {
        return m_flowControlled;
    }

    synchronized void dumpMgramHistory()
    {
        StringBuffer buf = new StringBuffer("Sender History Dump\n");
        for (int i = 0; i < m_history.size(); i++)
        {
            buf.append(m_history.get(i)).append('\n');
        }
        SessionConfig.logMessage(buf.toString(), SessionConfig.SEVERE);
    }
}
