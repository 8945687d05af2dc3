/*
 * Connection runs a client's session with a broker. connect calls connectTo for each broker URL in
 * turn; connectTo opens a socket, builds a fresh ConnectionContext and ClientListener, and blocks
 * on this object's monitor until connectSuccess or connectFailure posts a result. Channels from
 * createChannel share the parent's context and listener, and a reconnect moves them to the new
 * socket. When the socket drops, socketDropped either reconnects once (fault tolerance on) or
 * calls connectionDropped, which marks this connection and its connected channels down. Broker
 * replies complete the waiting Jobs by tracking number.
 */
package progress.message.zclient;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.net.PlainSocket;
import progress.message.util.ICompressionFactory;
import progress.message.util.VersionData;
import progress.message.util.ZipCompressionFactory;

/**
 * A client's session with a broker, or one channel of it. Channel 0 owns the socket; the
 * channels made by createChannel share it.
 */
public class Connection extends DebugObject implements IErrorCodes
{
    /**
     * Milliseconds that disconnect waits in total for the broker's reply.
     */
    private static final long REPLY_TIMEOUT = 30000;

    /**
     * Not final, because connect replaces it with the redirected URL that succeeded, and later
     * reconnects go to that URL.
     */
    private String m_brokerURL;
    private final String m_user;
    private final String m_password;
    private final String m_applicationId;
    private final int m_channel;
    /**
     * Guarded by the monitor in createChannel, so channels get distinct numbers 1, 2, 3 and so on,
     * and numbers are never reused.
     */
    private int m_nextChannel = 1;
    private final Connection m_parent;
    /**
     * Every channel made here, whether or not it is still connected. Reconnects and drops act only
     * on the ones whose isConnected is true.
     */
    private final Vector m_children = new Vector();

    private ConnectionContext m_context;
    private ClientListener m_listener;
    private final MessageSorter m_msgSorter = new MessageSorter();
    private final ConnectionInfo m_connectionInfo = new ConnectionInfo();
    private final QopCache m_qopCache = new QopCache();
    /**
     * Maps a boxed tracking number to its waiting Job. completeJob removes the entry, so each job
     * completes at most once.
     */
    private final Hashtable m_jobs = new Hashtable();
    private final ConnectionFailoverStateManager m_failoverStateManager = new ConnectionFailoverStateManager();
    private final ClientConnectParms m_clientConnectParms = new ClientConnectParms(0, 60000, 0, 0, 0);

    private ClientSecurityContext m_securityContext;
    private BrokerConnectParms m_brokerConnectParms;
    private VersionData m_partnerProductVersion;
    private long m_socketId;
    private long m_lastSocketId;
    /**
     * Set through setRedirectedHost during a handshake. connect clears it before each attempt so
     * that an old redirect is not followed.
     */
    private String m_redirectedHost;
    private Timer m_pingTimer;

    // the outcome of the connect in progress: 1 while pending, 0 on success, else the error code
    private int m_connectResult;
    /**
     * Read through getErrorCode after connect throws or after the connection drops.
     */
    private int m_errorCode = 0;
    private boolean m_connected = false;
    private boolean m_recovery = false;
    private boolean m_disconnecting = false;
    private boolean m_disconnectReplied = false;

    // settings
    private long m_socketConnectTimeout = 0;
    private int m_maxRcvBufferSize = 65536;
    private int m_minRcvBufferSize = 1024;
    private int m_initialRcvBufferSize = 8192;
    private ICompressionFactory m_compressionFactory = new ZipCompressionFactory();
    private boolean m_faultTolerance = false;
    private boolean m_loadBalancing = false;
    private boolean m_authenticationSPI = false;
    private boolean m_standbyBrokerConnectAllowed = false;
    private ClientData m_clientData = null;
    /**
     * A byte count, not a message count, compared against MessageSorter's queued bytes.
     */
    private long m_markSize = 65536;
    private long m_pingInterval = 0;

    public Connection(String brokerURL, String user, String password, String applicationId)
    {
        this(brokerURL, user, password, applicationId, 0, null);
    }

    private Connection(String brokerURL, String user, String password, String applicationId,
                       int channel, Connection parent)
    {
        super("Connection");
        m_brokerURL = brokerURL;
        m_user = user;
        m_password = password;
        // A null application id is stored as "", so getApplicationId and toString never show null.
        m_applicationId = applicationId == null ? "" : applicationId;
        m_channel = channel;
        m_parent = parent;
        // A channel reuses its parent's socket, listener and security context, and counts as
        // connected without a handshake of its own.
        if (parent != null)
        {
            m_context = parent.m_context;
            m_listener = parent.m_listener;
            m_securityContext = parent.m_securityContext;
            m_connected = true;
        }
    }

    /**
     * This client has no administrative connection.
     */
    static Connection getAdminConnection()
    {
        return null;
    }

    /**
     * Connects, following the broker's redirects.
     *
     * @throws IOException when the connect fails; getErrorCode tells why
     */
    public synchronized void connect() throws IOException
    {
        // Example: the first URL answers with a redirect and redirects is 0, so the loop follows
        // it. Redirects 1 and 2 are also followed, and a fourth redirect, arriving with redirects
        // at 3, throws. That makes at most four connectTo calls.
        String url = m_brokerURL;
        for (int redirects = 0; ; redirects++)
        {
            m_redirectedHost = null;
            int result = connectTo(url);
            if (result == 0)
            {
                m_brokerURL = url;
                return;
            }
            // Only the two redirect codes, together with a host set during this attempt, continue
            // the loop; any other non-zero result fails the connect.
            if ((result != ERR_LOAD_BALANCING_REDIRECT && result != ERR_FAILOVER_STANDBY_REDIRECT) ||
                m_redirectedHost == null || redirects >= 3)
            {
                // Stored before throwing so that getErrorCode tells the caller why.
                m_errorCode = result;
                throw new IOException("connect to " + url + " failed: " + result);
            }
            url = m_redirectedHost;
        }
    }

    /**
     * Opens a socket to the broker and runs a listener on it until the handshake ends.
     *
     * @return 0 on success, else the error code
     */
    private synchronized int connectTo(String url) throws IOException
    {
        URI uri = URI.create(url);
        // The URL needs a host and an explicit port: without one, getPort returns -1, which the
        // Socket constructor rejects.
        Socket socket = new Socket(uri.getHost(), uri.getPort());
        ISocket isocket = new PlainSocket(socket);
        // Each attempt replaces the context and listener, so getClientSender now writes to the new
        // socket.
        m_context = new ConnectionContext(isocket, new ClientSender(this, isocket));
        m_listener = new ClientListener(this);
        m_listener.setConnectionContext(m_context);
        m_listener.setThreadName();
        // a resumed session's channels move to the new socket
        for (int i = 0; i < m_children.size(); i++)
        {
            Connection child = (Connection)m_children.elementAt(i);
            // Channels already disconnected are not registered with the new sender or listener.
            if (child.isConnected())
            {
                child.m_context = m_context;
                child.m_listener = m_listener;
                m_context.getClientSender().addChannel(child.m_channel);
                m_listener.newChannel(child, child.m_channel);
            }
        }
        // Set before the listener starts. Its callbacks synchronize on this object, so they cannot
        // post a result until wait() below releases the monitor.
        m_connectResult = 1;
        m_listener.start();
        try
        {
            while (m_connectResult == 1)
            {
                // No timeout here: the loop ends only when connectSuccess or connectFailure
                // replaces the pending value 1, and it also guards against spurious wakeups.
                wait();
            }
        }
        catch (InterruptedException e)
        {
            // Closes the half-made socket and turns the interrupt into an IOException for
            // connect's caller.
            isocket.close();
            throw new IOException(e);
        }
        return m_connectResult;
    }

    synchronized void connectSuccess(ClientSecurityContext csc)
    {
        m_securityContext = csc;
        m_connected = true;
        m_connectResult = 0;
        // Example: with an interval of 5000, a daemon Timer pings at about 5 s, 10 s, 15 s and so
        // on until disconnect or a drop cancels it.
        if (m_pingInterval > 0)
        {
            final ClientSender sender = m_context.getClientSender();
            m_listener.setPingState(true);
            m_pingTimer = new Timer(true);
            m_pingTimer.schedule(new TimerTask()
            {
                public void run()
                {
                    sender.ping();
                }
            }, m_pingInterval, m_pingInterval);
        }
        // Wakes connectTo's wait loop, which now sees 0.
        notifyAll();
    }

    synchronized void connectFailure(int errCode, int errInfo, ISocket socket, Throwable cause)
    {
        if (DEBUG) { debug("connect failed " + errCode + "/" + errInfo, cause); }
        // Becomes connectTo's return value, which connect checks for the two redirect codes.
        m_connectResult = errCode;
        notifyAll();
    }

    /**
     * Makes a new channel on this connection's socket.
     */
    public synchronized Connection createChannel()
    {
        // The child takes the next channel number and, through its constructor, the shared context
        // and listener. The sender and listener must then learn the number, or the channel's
        // traffic is not routed.
        Connection child = new Connection(m_brokerURL, m_user, m_password, m_applicationId, m_nextChannel++, this);
        m_context.getClientSender().addChannel(child.m_channel);
        m_listener.newChannel(child, child.m_channel);
        m_children.add(child);
        return child;
    }

    /**
     * Asks the broker to end this channel and waits for its reply; channel 0 then closes the
     * socket.
     */
    public void disconnect() throws IOException, InterruptedException
    {
        // A request mgram addressed to this channel; the broker's reply arrives through
        // disconnectReply.
        IMgram m = MgramFactory.getMgramFactory().buildMgram((byte)7, m_channel, null);
        m.setRequest();
        synchronized (this)
        {
            // Set before sending, so a socket drop during the disconnect goes straight to
            // connectionDropped instead of reconnecting.
            m_disconnecting = true;
            getClientSender().send(m);
            // The deadline caps the total wait at REPLY_TIMEOUT even across several wakeups. With
            // no reply, the loop ends after about 30 s and the channel is marked disconnected
            // anyway.
            long end = System.currentTimeMillis() + REPLY_TIMEOUT;
            while (!m_disconnectReplied && System.currentTimeMillis() < end)
            {
                wait(REPLY_TIMEOUT);
            }
            m_connected = false;
        }
        if (m_pingTimer != null)
        {
            m_pingTimer.cancel();
        }
        // Channel 0 closes the socket that all its channels share. Any other channel only
        // unregisters its number from the listener and sender.
        if (m_channel == 0)
        {
            m_context.getSocket().close();
        }
        else
        {
            m_listener.removeChannel(m_channel);
            getClientSender().kill(false, m_channel, false);
        }
    }

    synchronized void disconnectReply()
    {
        m_disconnectReplied = true;
        notifyAll();
    }

    /**
     * The socket is gone. With fault tolerance on, an established session reconnects once in
     * recovery state, resuming its last socket id.
     */
    void socketDropped(int errCode, int errInfo, ConnectionContext context, Throwable cause)
    {
        synchronized (this)
        {
            // Ignores reports about a context that has already been replaced, or about a
            // connection that is not up, so a late or repeated report does nothing.
            if (context != m_context || !m_connected)
            {
                return;
            }
            if (m_disconnecting || !m_faultTolerance)
            {
                connectionDropped(errCode, errInfo);
                return;
            }
            // The listener reads this through inRecoveryState during the reconnect's handshake.
            m_recovery = true;
        }
        // The old timer is stopped; a successful reconnect starts a new one in connectSuccess.
        if (m_pingTimer != null)
        {
            m_pingTimer.cancel();
        }
        try
        {
            // Runs outside the block above because connectTo takes the monitor itself. There is
            // one attempt, to the last URL that worked, and redirects are not followed.
            int result = connectTo(m_brokerURL);
            if (result != 0)
            {
                // A failed handshake reports its own code; an IOException below keeps the codes of
                // the original drop.
                connectionDropped(result, 0);
            }
        }
        catch (IOException e)
        {
            connectionDropped(errCode, errInfo);
        }
        finally
        {
            m_recovery = false;
        }
    }

    /**
     * Holds this monitor while calling each child's synchronized connectionDropped, so the lock
     * order is always parent then child.
     */
    synchronized void connectionDropped(int errCode, int errInfo)
    {
        m_connected = false;
        m_errorCode = errCode;
        // Wakes any thread waiting on this monitor, such as disconnect.
        notifyAll();
        // the channels on this socket go with it
        for (int i = 0; i < m_children.size(); i++)
        {
            Connection child = (Connection)m_children.elementAt(i);
            if (child.isConnected())
            {
                child.connectionDropped(errCode, errInfo);
            }
        }
    }

    public synchronized boolean isConnected()
    {
        return m_connected;
    }

    public synchronized int getErrorCode()
    {
        return m_errorCode;
    }

    // the listener's reactions

    void ackReceived(IMgram m)
    {
        // Status 0 tells the waiting Job the request succeeded. The receivers down to
        // windowAckReceived do the same.
        completeJob(m.getTrackingNum(), 0);
    }

    void txnReplyReceived(IMgram m)
    {
        completeJob(m.getTrackingNum(), 0);
    }

    void idrReceived(IMgram m)
    {
        completeJob(m.getTrackingNum(), 0);
    }

    void connectionSyncReceived(IMgram m)
    {
        completeJob(m.getTrackingNum(), 0);
    }

    void windowAckReceived(IMgram m)
    {
        completeJob(m.getTrackingNum(), 0);
    }

    void handleRejection(Envelope e, int errorCode, String errorMsg)
    {
        if (DEBUG) { debug("rejected: " + errorCode + " " + errorMsg); }
        // The broker's error code becomes the job's status, so waitForStatus returns it.
        completeJob(e.getMgram().getTrackingNum(), errorCode);
    }

    private void completeJob(long tracking, int status)
    {
        // An unknown or already completed tracking number finds no job and is ignored.
        Job j = removeJob(tracking);
        if (j != null)
        {
            j.setStatus(status);
        }
    }

    /**
     * Body: one byte, non-zero while the broker holds the sender back.
     */
    void flowControlMgramReceived(IMgram m)
    {
        byte[] body = m.getRawBody();
        // A null or empty body counts as not flow controlled.
        getClientSender().setFlowControlled(body != null && body.length > 0 && body[0] != 0);
    }

    void pauseIfMark() throws InterruptedException
    {
        // Example: with the default mark of 65536 and 70000 bytes queued, the caller blocks until
        // take brings the total to 65536 or less.
        m_msgSorter.waitWhileAbove(m_markSize);
    }

    public void addJob(long tracking, Job j)
    {
        // A second job under the same tracking number replaces the first, which then never gets a
        // status from completeJob.
        m_jobs.put(new Long(tracking), j);
    }

    public Job removeJob(long tracking)
    {
        return (Job)m_jobs.remove(new Long(tracking));
    }

    // what the listener reads

    byte selectSessionVer(byte maxVer, byte minVer)
    {
        // Clamps the client's latest version into [minVer, maxVer]. Example: with a latest of 30,
        // maxVer 28 and minVer 24, min(28, 30) is 28 and max(24, 28) is 28; with a latest of 20
        // the result is minVer, 24.
        return (byte)Math.max(minVer, Math.min(maxVer, SessionConfig.getLatestSupportedClientSessionVers()));
    }

    boolean inRecoveryState()
    {
        return m_recovery;
    }

    public ClientSender getClientSender()
    {
        // Reads the current context, so it follows reconnects. Before the first connect attempt of
        // a top-level connection, m_context is null and this throws NullPointerException.
        return m_context.getClientSender();
    }

    public MessageSorter getMsgSorter()
    {
        return m_msgSorter;
    }

    public ConnectionInfo getConnectionInfo()
    {
        return m_connectionInfo;
    }

    public QopCache getQopCache()
    {
        return m_qopCache;
    }

    ConnectionFailoverStateManager getConnectionFailoverStateManager()
    {
        return m_failoverStateManager;
    }

    ClientConnectParms getClientConnectParms()
    {
        return m_clientConnectParms;
    }

    public ClientSecurityContext getSecurityContext()
    {
        return m_securityContext;
    }

    public int getChannel()
    {
        return m_channel;
    }

    public String getBrokerURL()
    {
        return m_brokerURL;
    }

    public String getUser()
    {
        return m_user;
    }

    String getPassword()
    {
        return m_password;
    }

    public String getEffectiveUid()
    {
        return m_user;
    }

    public String getApplicationId()
    {
        return m_applicationId;
    }

    public long getSocketId()
    {
        // Channels ask their parent, so all channels on one socket report the same id.
        return m_parent != null ? m_parent.getSocketId() : m_socketId;
    }

    void setSocketId(long socketId)
    {
        m_socketId = socketId;
    }

    long getLastSocketId()
    {
        return m_lastSocketId;
    }

    void setLastSocketId(long socketId)
    {
        m_lastSocketId = socketId;
    }

    void setRedirectedHost(String url)
    {
        m_redirectedHost = url;
    }

    void setBrokerConnectParms(BrokerConnectParms bcp)
    {
        m_brokerConnectParms = bcp;
    }

    public VersionData getPartnerProductVersion()
    {
        return m_partnerProductVersion;
    }

    void setPartnerProductVersion(VersionData version)
    {
        m_partnerProductVersion = version;
    }

    ICompressionFactory getCompressionFactory()
    {
        return m_compressionFactory;
    }

    void resetCompressionFactory()
    {
        // After this, getCompressionFactory returns null until setCompressionFactory is called.
        m_compressionFactory = null;
    }

    public void setCompressionFactory(ICompressionFactory cf)
    {
        m_compressionFactory = cf;
    }

    long getSocketConnectTimeout()
    {
        return m_socketConnectTimeout;
    }

    public void setSocketConnectTimeout(long timeout)
    {
        m_socketConnectTimeout = timeout;
    }

    int getMaxRcvBufferSize()
    {
        return m_maxRcvBufferSize;
    }

    public void setMaxRcvBufferSize(int size)
    {
        m_maxRcvBufferSize = size;
    }

    int getMinRcvBufferSize()
    {
        return m_minRcvBufferSize;
    }

    public void setMinRcvBufferSize(int size)
    {
        m_minRcvBufferSize = size;
    }

    int getInitialRcvBufferSize()
    {
        return m_initialRcvBufferSize;
    }

    public void setInitialRcvBufferSize(int size)
    {
        m_initialRcvBufferSize = size;
    }

    boolean isFaultToleranceEnabled()
    {
        return m_faultTolerance;
    }

    public void setFaultToleranceEnabled(boolean enabled)
    {
        m_faultTolerance = enabled;
    }

    boolean isLoadBalancingEnabled()
    {
        return m_loadBalancing;
    }

    public void setLoadBalancingEnabled(boolean enabled)
    {
        m_loadBalancing = enabled;
    }

    boolean isAuthenticationSPIEnabled()
    {
        return m_authenticationSPI;
    }

    public void setAuthenticationSPIEnabled(boolean enabled)
    {
        m_authenticationSPI = enabled;
    }

    boolean standbyBrokerConnectAllowed()
    {
        return m_standbyBrokerConnectAllowed;
    }

    public void setStandbyBrokerConnectAllowed(boolean allowed)
    {
        m_standbyBrokerConnectAllowed = allowed;
    }

    ClientData getClientData()
    {
        return m_clientData;
    }

    public void setClientData(ClientData data)
    {
        m_clientData = data;
    }

    /**
     * A mark mgram pauses the listener while more than this many bytes wait in the sorter.
     */
    public void setMarkSize(long bytes)
    {
        m_markSize = bytes;
    }

    /**
     * Milliseconds between the pings of an established connection; 0, the default, sends none.
     */
    public void setPingInterval(long interval)
    {
        m_pingInterval = interval;
    }

    public String toString()
    {
        // Example: user "u", application "app", channel 2 gives "u/app#2".
        return m_user + "/" + m_applicationId + "#" + m_channel;
    }
}
