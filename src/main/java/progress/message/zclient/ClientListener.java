/*
 * Runs the receiving side of a connection's socket on its own thread: it performs the connect
 * handshake and then reads and routes every incoming mgram. threadMain calls listenerLoop, which
 * sends a version mgram and validates the reply to pick a converter and session version. It then
 * sets up segmented and optionally compressed streams on both the listener and the sender, sends
 * the client hello, and lets connectLoop drive the handshake until it yields connect data or a
 * redirect. After that it optionally derives keys and a secure input stream, and requires a ping
 * request before reporting success. mainLoop then reads mgrams until failure, routing each by
 * channel through two parallel vectors of Connection and MessageSorter. Failures go through
 * cleanup or cleanupAll, which kill the sender for a channel and close the socket once the sender
 * reports it is no longer alive.
 */
package progress.message.zclient;

import com.bradetec.security.pcs.AbstractCipherSuite;
import com.bradetec.security.pcs.EInvalidCipherSuiteException;
import com.bradetec.security.pcs.IPluggableCipherSuite;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.crypto.Cipher;

import progress.message.client.EChecksumValidationFailed;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.ESecurityGeneralException;
import progress.message.client.EUnsupportedMgramException;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.strm.StreamFactory;
import progress.message.util.ArrayUtil;
import progress.message.util.AutoVec;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.ICompressionFactory;
import progress.message.util.IDumpable;
import progress.message.util.InputStreamWrapper;
import progress.message.util.capture.CaptureBuffer;
import progress.message.util.capture.CaptureInputStream;
import progress.message.zclient.xonce.MgramTrace;

/**
 * The <code>ClientListener</code> object is the receiving side of the
 * comm link to a Sonic MQ broker on behalf of the Connection.
 */
public final class ClientListener
    extends Listener implements IErrorCodes 
{
    /**
     * Written only through setPingState; while true, mainLoop clears the sender's pending ping for
     * each mgram it reads on a known channel.
     */
    private boolean m_pingStarted = false;   // has sender ping been started?
    /**
     * Created by connectLoop and read afterwards for the cipher suite, master secret and key bits;
     * set back to null once connectSuccess has been called.
     */
    private ClientConnectHandshaker m_handshaker = null;

    /**
     * Supplies the socket and the client sender; it must be set through setConnectionContext
     * before the thread runs, because listenerLoop reads it on its first lines.
     */
    private ConnectionContext m_context = null;

    /**
     * Parallel vectors indexed by channel number: slot 0 holds the parent connection and its
     * sorter from the constructor, newChannel and removeChannel keep both in step, and a null slot
     * makes mainLoop skip mgrams for that channel.
     */
    private AutoVec m_connections = new AutoVec();
    private AutoVec m_msgSorters = new AutoVec();

    /**
     * Built only when QOP security is enabled and initialised for decryption; it is handed to
     * every Envelope and to the converter properties, and it stays null otherwise.
     */
    private IMessageProtection m_mp;

	/**
	 * Cipher suite chosen by the handshaker; it decides which message protection and secure stream
	 * classes are built.
	 */
	private IPluggableCipherSuite m_pluggableCipherSuite;

    /**
     * Derived from the handshake master secret during QOP setup and copied into each security
     * context by setupSecurity; both stay null when QOP is not negotiated.
     */
    byte[] m_sessionKey;
    byte[] m_digestKey;

    /**
     * The same Connection stored at channel 0 of m_connections; it is used for the handshake, the
     * thread name and the diagnostics.
     */
    private final Connection m_parentConnection;

    /**
     * Replaced once the broker's version reply is read, then compared against thresholds: 25 gates
     * the failover notification phase, 27 connect parms in the hello, 30 the peer dump request and
     * 31 the ID payload.
     */
    private byte m_brokerSessionVer = Version.SESSION_VER;

    /**
     * Stream that mgrams are parsed from, built in layers: socket stream, then an optional
     * compression wrapper, then an optional capture stream on the outside.
     */
    private InputStream m_is = null;

    // used when compression is configured
    private InputStream m_socketStream;
    /**
     * Non-null only when a compression factory exists; its inner stream is swapped for an inflater
     * once the broker agrees to compression, so the outer layers need no rebuilding.
     */
    private InputStreamWrapper m_compressionStreamWrapper = null;

    // Secure input stream, assigned when QOP security is enabled
    private ISecureInputStream m_sis = null;

    /**
     * Used as the thread name prefix in both the constructor and setThreadName.
     */
    private static final String THREAD_NAME_PREFIX = "ClientListener";

    /** Diagnostic flag: capture/dump mgram history */
    private final boolean DIAG_MGRAM_HISTORY;

    /** 
     * Capture buffer used by the diagnostic mgram history feature,
     * and the mgram currently being processed.
     */
    private CaptureBuffer m_cb;
    /**
     * Mgram currently being handled by mainLoop; it is reset to null before each read and after
     * handlers that pass the mgram on.
     */
    private IMgram m_mgram;

    /** Converter used to read mgrams of the negotiated version */
    private IMgramConverter m_converter;

    /** 
     * Creates a ClientListener for the given Connection.
     */
    ClientListener(Connection con)
	throws IOException
    {
        // Thread name starts as the bare prefix; setThreadName later adds the connection and
        // broker URL.
        super(THREAD_NAME_PREFIX, con);
	if (DEBUG) { debug("constructing"); }
        
        // History capture turns on when configured globally or by debug flag 8192, but never for
        // the admin connection, and only when the capture filter matches this connection's uid and
        // application id.
        DIAG_MGRAM_HISTORY = 
            (SessionConfig.DIAG_MGRAM_HISTORY || checkDebugFlags(8192)) &&
            con != Connection.getAdminConnection() &&
            SessionConfig.matchCaptureFilterToUidAppid(
                con.getEffectiveUid(), con.getApplicationId());

        // Channel 0 always maps to the parent connection, so cleanupAll can find the parent at
        // index 0.
        m_connections.setElementAt(con, 0);
        m_msgSorters.setElementAt(con.getMsgSorter(), 0);
	if (DEBUG) { debug("constructor completed"); }
        // m_parentConnection is assigned only after the channel vectors are filled.
        m_parentConnection = con;
        m_mgram = null;
    }

    /** 
     * Called by Connection to tell us about a new client-initiated
     * channel.
     */
    public void newChannel(Connection con, int channel)
    {
        // Overwrites whatever was stored at this channel index, so reusing a channel number
        // replaces the old connection and sorter together.
        m_connections.setElementAt(con, channel);
        m_msgSorters.setElementAt(con.getMsgSorter(), channel);
    }

    /**
     * Clearing both slots makes mainLoop drop later mgrams on this channel and lets cleanupAll
     * skip it.
     */
    void removeChannel(int channel) {
        m_connections.setElementAt(null, channel);
        m_msgSorters.setElementAt(null, channel);
    }

    /**
     * Holds Version.SESSION_VER until the handshake has read the broker's version reply.
     */
    public byte getBrokerSessionVer() { return m_brokerSessionVer; }

    /**
     * Must be called before the thread starts.
     */
    public void setConnectionContext(ConnectionContext context)
    {
        m_context = context;
    }

    /** 
     * Implements abstract method in superclass: main routine
     * executed by this listener thread.
     */
    @Override
    public void threadMain()
	throws Exception
    {
	// Exceptions from listenerLoop propagate to the Listener superclass.
	listenerLoop();
    }

    /**
     * Two phases: handshake errors are reported with connectFailure and end the method, while
     * errors in the main loop go through cleanupAll. Only the second try block has the finally
     * clause.
     */
    private final void listenerLoop()
	throws
            Exception
    {
	// Set only when a ThreadDeath escapes mainLoop, so the finally block skips its cleanup in that
	// case.
	boolean stopped = false;

        Connection connection = m_parentConnection; // Our connection
        ISocket socket = m_context.getSocket();

        if (DEBUG) { debug("Listener thread starting "); }
        try {
            // A connect timeout of 0 falls back to CONNECT_RESPONSE_TIMEOUT. The timeout stays in
            // force until the handshake succeeds, so a broker that goes silent raises
            // SocketTimeoutException, reported as -44.
            int socketConnectTimeout = 
                (int)connection.getSocketConnectTimeout();
            if (socketConnectTimeout == 0) {
                socketConnectTimeout = SessionConfig.CONNECT_RESPONSE_TIMEOUT;
            }
            socket.setSoTimeout(socketConnectTimeout);

            // construct the appropriate wrapped inputstream

            boolean isJMSConnection =
                connection.getApplicationId().indexOf("$CONNECTION$") >= 0;
            
            // The raw socket stream is kept separately because the segmented stream setup must act
            // on it after wrappers have been layered on top. Only application ids containing
            // "$CONNECTION$" negotiate stream settings and compression.
            m_is = m_socketStream = StreamFactory.getListenerInputStream(socket,
                                                                         connection.getMaxRcvBufferSize(),
                                                                         connection.getMinRcvBufferSize(),
                                                                         connection.getInitialRcvBufferSize(),
                                                                         isJMSConnection);
            ICompressionFactory cf = null;
            if (isJMSConnection) {
                cf = connection.getCompressionFactory();
                if (cf != null) {
                    // The wrapper starts out passing bytes straight through; the inflater is
                    // inserted into it only after the version reply confirms compression.
                    m_is = m_compressionStreamWrapper  = new InputStreamWrapper(m_socketStream);
                }
            }

            // Finish up by wrapping input stream 
            // with a capture stream if needed.
            if (DIAG_MGRAM_HISTORY) {
                // Wrapping outermost means the capture sees the bytes the converter actually
                // parses, after decompression whenever that is active.
                CaptureInputStream cis = 
                    new CaptureInputStream(m_is, 
                        SessionConfig.LISTENER_CAPTURE_BUFFER_SIZE);
                
                m_is = cis;
                // m_cb stays null when history capture is off, and createMgram uses that to skip
                // annotation.
                m_cb = cis.getCaptureBuffer();
            }

            // first, we need to send a version mgram
            if (isJMSConnection) {
                // send a version mgram with stream settings for jclient connections
                IMgram m =
                    MgramFactory.getMgramFactory().buildVersionMgram(0);
                // Requests stream version 1 with flags 1; the broker's reply decides what is
                // actually used.
                byte streamVersion = (byte)0x01;
                byte streamFlags = (byte)0x01;
                m.setStreamVersion(streamVersion);
                m.setStreamFlags(streamFlags);

                
                // set the compression id here if compression is required.
                if (cf != null) {

                    m.setCompressionEnabled(true);
                    m.setCompressionId(cf.getCompressionID());
                    if (DEBUG) {
                        debug("Requesting compression for the connection, compression cf = " + cf.getClass().getName() + ", compression id = " + cf.getCompressionID());
                    }

                }

                // Written straight to the sender's output and flushed so the request is on the
                // wire before this thread blocks reading the reply.
                m.writeMgramToStream(
                    m_context.getClientSender().m_out); // same as calling send
                m_context.getClientSender().m_out.flush();

                if (DEBUG) { 
                    debug("ClientListener: Sent version mgram for jms appid" +
                          " appid= " + connection.getApplicationId() +
                          " " + m_is +
                          " streamVersion= " + streamVersion +
                          " streamFlags= " + streamFlags);
                }
            }
            else {
                // send a plain version mgram for the regular case
                m_context.getClientSender().send(
                    MgramFactory.getMgramFactory().buildVersionMgram(0));
                if (DEBUG) {
                    debug("ClientListener: Sent version mgram for non jms appid=" +
                          " " + connection.getApplicationId() +
                          " " + m_is);
                }
            }

            // The reply is parsed with the factory, because the version-specific converter does
            // not exist until handleVersion has run.
            IMgram m;
            try
            {
                // create mgram factory to build mgrams
                m = MgramFactory.getMgramFactory().createMgram(m_is);

                if (CALLBACK) { callback(
                    "ClientListener", 0, new Object[]{connection, m}); }

                try{
                    // handleVersion installs the converter for the reply's version; a mismatch is
                    // reported as -15 with the received version.
                    handleVersion(m);
                }
                catch(EMgramVersionMismatch e)
                {
                    cleanup(connection);
                    connection.connectFailure(
                        -15,m.getVersion(), socket, e);
                    return;
                }

                // get the broker session version

                byte incomingVer = m.getSessionVersion();
                // Fault tolerance needs an incoming session version of at least 0x1B, that is 27;
                // anything lower ends the connect with -36.
                if (connection.isFaultToleranceEnabled() &&
                    incomingVer < 0x1B)
                {
                    cleanup(connection);
                    connection.connectFailure(
                        -36,0,
                        socket,null);
                    return;
                }
                if (DEBUG) { debug("Incoming sessionVer = " + incomingVer); }

                // An unsupported broker version falls back to the latest version this client
                // supports; otherwise selectSessionVer is given the incoming version as both of
                // its arguments.
                if (!SessionConfig.isClientSessionVersionSupported(
                    incomingVer))
                {
                    m_brokerSessionVer = 
                        SessionConfig.getLatestSupportedClientSessionVers();
                }
                else {
                    m_brokerSessionVer = connection.selectSessionVer(
                        incomingVer, incomingVer);
                }
            
                // Now that we know the broker session version, set it in the
                // sender as well.
		m_context.getClientSender().setSessionVer(m_brokerSessionVer);
                        
                // From here on m_brokerSessionVer gates the hello format and the later handshake
                // phases.
                if (DEBUG) { debug("Proposed sessionVer = " + m_brokerSessionVer); }

                // if compression is turned on, plug decompression stream 
                // just update the input stream wrapper
                if (cf != null && m.isCompressionEnabled()) {
                    // The inflater reads from the wrapper's current inner stream, which is the
                    // socket stream, and then becomes the new inner stream.
                    InputStream cis = 
                        cf.getInflaterInputStream(
                            m_compressionStreamWrapper.getInputStream(), connection);
                    
                    InputStream old = 
                        m_compressionStreamWrapper.setInputStream(cis);
                    if (DEBUG) {
                        debug("Setting up compression for the listener - replacing " + old.getClass().getName() + " with " + cis.getClass().getName());
                    }
                }
                else {
                    // compression not agreed on:
                    // nullify the connection compression.
                    connection.resetCompressionFactory();
                    // Clearing cf makes convertStream below set up the sender without compression.
                    cf = null;
                }


                // change the sender and listener streams as specified
                // by the incoming mgram.
                if (m.hasStreamVersion()) {
                    // Values from the broker's reply override what was requested in the version
                    // mgram. The raw socket stream is segmented on this side and the sender is
                    // converted to match.
                    byte streamVersion = m.getStreamVersion();
                    byte streamFlags = m.getStreamFlags();

                    if (DEBUG) {
                        debug("ClientListener: Have version response: " +
                              "hasStreamVersion " +
                              " streamVersion= " + streamVersion +
                              " streamFlags= " + streamFlags);
                    }

                    // setup listener segmented stream
                    StreamFactory.setupSegmentedStream(m_socketStream, 
                                                       streamVersion, 
                                                       streamFlags, 
                                                       m_context.getSocket(),
                                                       connection.getMaxRcvBufferSize(),
                                                       connection.getMinRcvBufferSize(),
                                                       connection.getInitialRcvBufferSize());

                    // convert the sender stream as well so
                    // they can talk in the segmented streams
                    // format from then on
                    m_context.getClientSender().convertStream(streamVersion,
                                                              streamFlags,
                                                              cf);
                    if (DEBUG) {
                        debug("ClientListener: Converted to segmented" +
                              " stream " +
                              " streamVersion= " + streamVersion +
                              " streamFlags= " + streamFlags);
                    }
                }
                else {
                    // default stream settings when the broker sends none
                    StreamFactory.setupSegmentedStream(m_socketStream, 
                                                       (byte)0x00, 
                                                       (byte)0x00,
                                                       m_context.getSocket(),
                                                       connection.getMaxRcvBufferSize(),
                                                       connection.getMinRcvBufferSize(),
                                                       connection.getInitialRcvBufferSize());

                    // With no stream version in the reply, both directions use version 0 and flags
                    // 0, still passing cf so an agreed compression carries over.
                    m_context.getClientSender().convertStream((byte)0x00,
                                                              (byte)0x00,
                                                              cf);
                }
            }
            catch(EMgramVersionMismatch e)
            {
                // Reached when reading the reply itself fails the version check, before
                // handleVersion runs; it is reported as -5 rather than -15.
                if (DEBUG) { debug("received garbage from the broker"); }
                cleanup(connection);
                connection.connectFailure(
                    -5, 0, socket, e);
                return;
            }

            // determine if we are doing load balancing or fault tolerance

            boolean lb = connection.isLoadBalancingEnabled() &&
                !connection.inRecoveryState();
            // Because lb requires not being in recovery, lb and resumed are never both true.
            boolean ft = connection.isFaultToleranceEnabled();
            boolean resumed = connection.inRecoveryState();

            IMgram hello;

            // Plain hello only when none of load balancing, fault tolerance or resume apply.
            if (!lb && !ft && !resumed) {
                // if we're talking to a broker that's new enough
                // to support it, include the ID payload in the CLIENT_HELLO
                if (m_brokerSessionVer >= 31) {
                    // clone parms with encoded trace data
                    ClientConnectParms cparms = (ClientConnectParms) 
                        connection.getClientConnectParms().clone();

                    // Session version 31 or higher gets the full form carrying the cloned parms
                    // with all flags false; older brokers get the single-argument form.
                    hello = ClientConnectHandshaker.buildClientHello(
                        m_brokerSessionVer, false, false, false, null, cparms);
                } else {
                    hello = ClientConnectHandshaker.buildClientHello(
                        m_brokerSessionVer);
                }
            } else {
                // Client preferences are sent only for load balancing, and only when client data
                // exists.
                String cpref = null;
                ClientData cdata = connection.getClientData();
                ClientConnectParms cparms = null;
                // Below session version 27 cparms stays null, so the hello carries no connect
                // parms.
                if (m_brokerSessionVer >= 27) {
                    // clone parms with encoded trace data
                    cparms = (ClientConnectParms) 
			connection.getClientConnectParms().clone();

		    // override resume socket ID and sequence in parms
                    if (resumed) {
                        // A resume names the socket id from the previous connect, stored by
                        // setLastSocketId after each success, and restarts the resume sequence at
                        // 0.
                        cparms.setResumeSocketId(connection.getLastSocketId());
                        cparms.setClientResumeSeqNr(0);
                    }

                    // Need to make sure version data in parms is set to
                    // old version 1 if broker session ver is below 31
                    if (m_brokerSessionVer < 31) {
                        // Example: a broker at session version 28 receives parms with version 1,
                        // while one at 31 receives them unchanged.
                        cparms.setVersion((short)1);
                    }
                }

                if (lb && cdata != null) {
                    cpref = cdata.getClientPreferences();
                }
                hello = ClientConnectHandshaker.buildClientHello(
                    m_brokerSessionVer, ft, lb, resumed, cpref, cparms);
            }

            // The hello must be sent before connectLoop starts reading replies.
            m_context.getClientSender().send(hello);

            // The result is a FailoverRedirectData, a RedirectData, or otherwise a ConnectData.
            Object o = connectLoop();
            
	    // Read before the redirect checks; connectLoop always sets m_handshaker before it returns.
	    m_pluggableCipherSuite = m_handshaker.getClientSideCipherSuiteInfo();

            // Both redirects store the new broker URL on the connection, clean up this channel and
            // report a failure with a redirect error code.
            if (o instanceof FailoverRedirectData) {
                FailoverRedirectData frd = (FailoverRedirectData)o;
                cleanup(connection);
                connection.setRedirectedHost(frd.getNewBrokerURL());
                connection.connectFailure(
                    ERR_FAILOVER_STANDBY_REDIRECT, 0, socket, null);
                return;
            }

            if (o instanceof RedirectData) {
                RedirectData rd = (RedirectData)o;
                cleanup(connection);
                connection.setRedirectedHost(rd.getNewBrokerURL());
                connection.connectFailure(
                    ERR_LOAD_BALANCING_REDIRECT, 0, socket, null);
                return;
            }

            ConnectData cd = (ConnectData)o;

            ClientSecurityContext csc = cd.getSecurityContext();
            // The last socket id is what a later resume puts into the hello parms.
            connection.setSocketId(cd.getSocketId());

	    connection.setLastSocketId(cd.getSocketId());

	    // A security-enabled context without cipher suite information stops the connect with an
	    // exception.
	    if(csc.isSecurityEnabled() && m_pluggableCipherSuite == null)
	    {
		throw new EInvalidCipherSuiteException("Unable to get client side cipher suite information");
	    }

            if (csc.isQopSecurityEnabled()) {
                try{

		    // The listener's protection object is built for the negotiated suite; keys come from
		    // the master secret, the session key sized by the handshaker's key bits, and it is
		    // initialised for decryption.
		    m_mp = AbstractCipherSuite.getNewMessageProtectionInstance(
							    m_pluggableCipherSuite);

                    byte[] masterSecret = m_handshaker.m_masterSecret;
                    m_sessionKey = m_mp.generateSessionKey(
                        masterSecret,m_handshaker.m_keyBits);
                    m_digestKey = m_mp.generateDigestKey(masterSecret);
                    csc.setSessionKey(m_sessionKey);
                    csc.setDigestKey(m_digestKey);
                    m_mp.init(
                        Cipher.DECRYPT_MODE,m_sessionKey);

		    // The sender gets a separate protection instance, the default one or one for the
		    // negotiated suite depending on the suite's kind, set up with the same session key.
		    if (m_pluggableCipherSuite.isSonicCipherSuite()) {
			m_context.getClientSender().setupSecurity(
			AbstractCipherSuite.getNewMessageProtectionInstance(),
			    m_sessionKey);
		    } else {
			m_context.getClientSender().setupSecurity(
			AbstractCipherSuite.getNewMessageProtectionInstance(m_pluggableCipherSuite),
			    m_sessionKey);
		    }

                    // Securing input stream       

 		    byte[] buffer =
			(m_mp.isSonicCipherSuite()
			 ? new byte[SessionConfig.IO_SECURITY_BUFFER_SIZE] : null);

                    // The secure stream class is picked by suite kind and created reflectively; a
                    // work buffer of IO_SECURITY_BUFFER_SIZE is supplied only for one kind and
                    // null for the other.
                    Class sisClass = Class.forName(
                        m_mp.isSonicCipherSuite()
                        ? "progress.message.crypto.SecureInputStream"
                        : "com.bradetec.security.pcs.PluggableSecureInputStream");

                    m_sis = (ISecureInputStream) sisClass.newInstance();

                    // m_is itself is not replaced; the secure stream reaches the converter through
                    // the properties that mainLoop installs.
                    m_sis.initSecureInputStream(m_is, m_mp, buffer);
                }
                catch(Exception e)
                {
                    throw new EAssertFailure(e);
                }
            }

            // After the handshake the next mgram, read with the converter, must be a type 0
            // request, otherwise the connect fails with -19.
            m = createMgram();

            if (CALLBACK) { 
                callback("ClientListener", 0, new Object[]{connection, m}); }

            // Debug flag bit 1 dumps the mgram while holding the log's lock so its lines are not
            // interleaved with other output.
            if ((debugFlags & 1) > 0)
            {
                PrintStream log = SessionConfig.getLog();
                synchronized(log)
                {
                    debug("RECEIVED Mgram:");
                    m.dump();
                }
            }

            if (m.getType() != 0 ||
                !m.isRequest())
            {
                throw new EUnexpectedMgram(m);
            }

            // Removing the read timeout lets mainLoop block indefinitely between mgrams.
            socket.setSoTimeout(0);
            connection.connectSuccess(csc);
            m_handshaker = null;
        }
        catch(EClientErrorMgramReceived e)
        {
            // The broker's own error code and info are passed through to connectFailure.
            IMgram m = e.getMgram();
            cleanup(connection);
            connection.connectFailure(
                m.getErrorHandle().getErrCode(),
                m.getErrorHandle().getErrInfo(), socket, e);
            return;
        }
        catch(EInauthenticBroker e)
        {
            cleanup(connection);
            // Broker authentication failure is reported as -26, client authentication failure as
            // -25.
            connection.connectFailure(-26,0, socket, e);
            return;
        }
        catch(EInauthenticClient e)
        {
            cleanup(connection);
            connection.connectFailure(-25,0, socket, e);
            return;
        }
        catch(EMgramVersionMismatch e)
        {
            if (DEBUG) { debug("got mgram version mismatch"); }
            cleanup(connection);
            // The version carried by the exception is reported with -15.
            connection.connectFailure(
                -15,e.getVersion(), socket, e);
            return;
        } 
        catch(EUnexpectedMgram e)
        {
            if (DEBUG) { debug("got unexpected mgram"); }
            cleanup(connection);
            connection.connectFailure(-19,0, socket, e);
            return;
        }
        catch(EMgramFormatError e)
        {
            if (DEBUG) { debug("got mgram format error"); }
            cleanup(connection);
            connection.connectFailure(-20,0, socket, e);
            return;
        }
        catch(EChecksumValidationFailed e)
        {
            if (DEBUG) { debug("got ChecksumValidationFailed " + e); }
            cleanup(connection);
            connection.connectFailure(-5,0, socket, e);
            return;
        }
        catch(SocketTimeoutException soex)
        {
            // we got a connect timeout exception
            cleanup(connection);
            // Only a timeout during the handshake reaches this; the timeout is cleared before
            // mainLoop starts.
            connection.connectFailure(
                -44,0, socket, soex);
            return;
        }
        catch(IOException e)
        {
            // IO Exception while trying to connect
            cleanup(connection);
            connection.connectFailure(-5, 0, socket, e);
            return;
        }
        catch (Exception e)
        {
            // Unclassified failures are logged as warnings, reported as -22 and rethrown to the
            // caller of threadMain.
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            cleanup(connection);
            connection.connectFailure(-22, 0, socket, e);
            throw e;
        }
        catch (Error e)
        {
            // Errors are also reported as -22 before being rethrown.
            cleanup(connection);
            connection.connectFailure(-22, 0, socket, e);
            throw e;
        }

        try
        {
            // Runs only after a successful connect; every handshake failure path above has already
            // returned or thrown.
            mainLoop();
        }
        catch(IOException e)
        {
            if (DEBUG)
            {
                SessionConfig.logMessage(
                    "caught " + e,SessionConfig.getLevelWarning());
            }
            // dropAll true cleans every channel and notifies the parent through socketDropped with
            // the default code -5.
            cleanupAll(true,e);
	    if (DEBUG)
	    {
		SessionConfig.logMessage(
		    "cleanup done, thread exiting",SessionConfig.getLevelInfo());
	    }
            return;
        }
        catch(InterruptedException e)
        {
            if (DEBUG)
            {
                SessionConfig.logMessage(
                    "interrupted ",e,SessionConfig.getLevelWarning());
            }
            cleanupAll(true,e);
            return;
        }
        catch (Exception e)
        {
            if (DEBUG)
            {
                SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
            cleanupAll(true,e);
            throw e;
        }
        catch (Error e)
        {
            if (DEBUG)
            {
                SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
            // On ThreadDeath no cleanup runs at all, not even in the finally block.
            if (e instanceof ThreadDeath)
            {
                stopped = true;
            }
            else
            {
                cleanupAll(true,e);
            }
            throw e;
        }
        finally
        {
            // Runs after every exit from mainLoop except ThreadDeath, including after a catch has
            // already called cleanupAll(true, …); this pass uses dropAll false, so socketDropped
            // is not called again.
            if (!stopped)
            {
                cleanupAll(false,null);
            }
        }
    }
    private void initializeConverter(byte version) throws EUnsupportedMgramException
    {
        // The sender is told the same mgram version so both directions read and write one format.
        m_converter = MgramFactory.getMgramConverter(version);
        m_context.getClientSender().setMgramVersion(version);
    }
    private void handleVersion(IMgram m) throws EMgramVersionMismatch
    {
        // A version 26 reply whose session version is 25 is treated as 25. Outside the broker only
        // 26 is accepted, so for example 26 with session 25 becomes 25 and throws. Versions of 24
        // and up get a converter, lower ones throw, and an unsupported converter becomes a version
        // mismatch.
        byte version = m.getVersion();

        if(version == 26 &&
           m.getSessionVersion() == 25) {
            version = 25;
        }
        if((!SessionConfig.IN_BROKER) &&
           version != 26) {
            throw new EMgramVersionMismatch(version);
        }

        if(version >= 24){
            try{
                initializeConverter(version);
            }catch(EUnsupportedMgramException e)
            {
                throw new EMgramVersionMismatch(version);
            }
        }else{
            throw new EMgramVersionMismatch(version);
        }
    }

    private synchronized boolean cleanup(Connection connection)
    {
        // Plain cleanup, not caused by an error that leads to a reconnect.
        return cleanup(connection, false);
    }

    private synchronized boolean cleanup(Connection connection,boolean fromErrorThatCausesReconnect)
    {
        // Kills the sender for this channel; when the sender reports it is no longer alive the
        // socket is closed and any close error ignored. The channel slots are cleared in either
        // case, and the result tells mainLoop whether to keep reading.
        int channel = connection.getChannel();
        boolean stillAlive = 
            m_context.getClientSender().kill(false, channel, fromErrorThatCausesReconnect);
        removeChannel(channel);
        if (!stillAlive)
        {
            try 
            {
                m_context.getSocket().close();
            } 
            catch (Exception e)
            {
                // ignore
            }
        }
        return stillAlive;
    }

    /**
     * Calls overloaded version with the default error code and error info 0
     */
    private void cleanupAll(boolean dropAll, Throwable cause)
    {
        // -5 and 0 are the error code and info given to socketDropped.
        cleanupAll(dropAll, -5, 0, cause);
    }

    private void cleanupAll(boolean dropAll, 
                            int errCode, 
                            int errInfo, 
                            Throwable cause)
    {
        // Iterates over a copy because cleanup calls removeChannel, which nulls entries in
        // m_connections. The copy keeps each connection at its original index and can hold null
        // gaps, hence the null check. The parent is read before the loop because cleaning channel
        // 0 removes it.
        synchronized(m_connections)
        {
            AutoVec cloned = new AutoVec();
            for (int i = 0; i < m_connections.size(); i++)
            {
                Object o = m_connections.elementAt(i);
                if (o != null)
                {
                    cloned.setElementAt(o, i);
                }
            }
            Enumeration enu = cloned.elements();
            Connection parent = (Connection)m_connections.elementAt(0);

            while (enu.hasMoreElements())
            {
                Connection con = (Connection)enu.nextElement();
                if (con == null)
                {
                    continue;
                }

                // Each channel is cleaned as reconnect-causing only when the whole connection is
                // being dropped and a parent exists.
                cleanup(con, dropAll &&
                    parent != null);
            }
            if (dropAll && parent != null)
            {
                // The parent is notified once, after every channel has been cleaned.
                parent.socketDropped(errCode, errInfo, m_context, cause);
            }
        }

    }

    /** 
     * Implements connect loop
     */
    private Object connectLoop()
	throws
	    EClientErrorMgramReceived, 
	    EInauthenticClient,
	    EIntegrityCompromised,
            EMgramVersionMismatch,
            EUnexpectedMgram,
            EMgramFormatError,
            java.io.IOException
    {
        // Three phases in order: the failover notification wait for session version 25 or higher
        // on non-admin connections, the load-balancing response, and then the connect exchange
        // until a success mgram arrives. Error mgrams throw and pings are answered in every phase.
        Connection connection = m_parentConnection;

        // the following handles session protocol for a 
        // client-initiated connection.  it returns a ConnectData
        // structure containing the information returned by 
        // this operation.

        m_handshaker = new ClientConnectHandshaker(connection);

        // Tell handshaker whether the authentication SPI is enabled
        m_handshaker.setAuthenticationSPIEnabled(
                    connection.isAuthenticationSPIEnabled());

        // failover notification request/reply happens only with
        // broker protocol versions >= 25
        boolean expectsFailoverNotification = 
            m_brokerSessionVer >= 25 &&
            connection != Connection.getAdminConnection();        
        // Mgrams other than error, ping and failover notification (type 21) are ignored while
        // waiting.
        if (expectsFailoverNotification) {
            boolean gotFailoverNotification = false;
            while (!gotFailoverNotification) {
                IMgram m = createMgram();
                if (CALLBACK) {
                    callback("ClientListener", 0, new Object[]{connection, m});
                }

                switch (m.getType()) {
                    case -1:
                        throw new EClientErrorMgramReceived(m);

                    case 0:
                        handlePing(m, connection);
                        break;

                    case 21:
                        ConnectionFailoverStateManager fsh = 
                            connection.getConnectionFailoverStateManager();
                        fsh.update(m.getFailoverStatusNotificationHandle());
                        ConnectionFailoverStatus fs = 
                            fsh.getConnectionFailoverStatus();

                        // Unless standby connects are allowed, a local state other than 1, 2 or 3
                        // redirects to the first standby URL in the notification.
                        if (!connection.standbyBrokerConnectAllowed() &&
                            fs.getLocalState() != 2 &&
                            fs.getLocalState() != 3 &&
                            fs.getLocalState() != 1) 
                        {
                            // redirect to the first standby URL
                            String[] standbyChoices = fs.getStandbyURLs();
                            return new FailoverRedirectData(standbyChoices[0]);
                        }

                        gotFailoverNotification = true;
                        break;
  
                    default:
                        break;
                }
            }
        }

        // handle load-balancing redirect

        if (connection.isLoadBalancingEnabled() && !connection.inRecoveryState()) {
            // The first connect mgram carries the load-balancing answer; a non-null new broker URL
            // from the handshaker turns into a redirect, and other types are ignored.
            boolean gotLBResponse = false;
            while (!gotLBResponse) {
                IMgram m = createMgram();

                if (CALLBACK) {
                    callback(
                        "ClientListener", 0, new Object[]{connection, m}); }

                switch (m.getType()) {
                    case -1:
                        throw new EClientErrorMgramReceived(m);

                    case 0:
                        handlePing(m, connection);
                        break;

                    case 1:
                        m_handshaker.handleConnectMgram(m);
                        String newBrokerURL = m_handshaker.m_newBrokerURL;
                        if (newBrokerURL != null) {
                            return new RedirectData(newBrokerURL);
                        }
                        gotLBResponse = true;
                        break;

                    default:
                        break;
                }
            }
        }

        // ready to connect client

        m_handshaker.connectClient(true, false);

        // Connect mgrams go to the handshaker until it reports done; after that only a connect
        // success mgram is accepted, its broker parms are stored on the connection, and the
        // decoded ConnectData is returned. Any other type is unexpected here.
        while (true)
        {
  	    IMgram m = createMgram();

            if (CALLBACK) { 
                callback("ClientListener", 0, new Object[]{connection, m}); }

            switch(m.getType())
            {
                case -1:
                    throw new EClientErrorMgramReceived(m);
                case 0:
                    handlePing(m, connection);
                    break;
                case 1:
                    if (!m_handshaker.isDone())
                    {
                        m_handshaker.handleConnectMgram(m);
                    }
                    else if (ClientConnectHandshaker.isConnectSuccessMgram(m))
                    {
                        ConnectData cd = m_handshaker.decodeSuccessMgram(m,
                            m_brokerSessionVer);
                        BrokerConnectParms bcp = 
                            m_handshaker.getBrokerConnectParms();
                        connection.setBrokerConnectParms(bcp);
                        connection.setPartnerProductVersion(
                            bcp.getProductVersion());
                        return cd;
                    }
                    else
                    {
                        throw new EUnexpectedMgram(m);
                    }
                    break;
                default:
                    throw new EUnexpectedMgram(m);
            }
        }
    }


    /**
     * Holds the envelope only while it is being dispatched; cleared afterwards.
     */
    private Envelope m_tempEnv = null;

    private final IMgram createMgram() 
        throws EMgramVersionMismatch, java.io.IOException, EMgramFormatError
    {
        // The converter is set by handleVersion, so this is only usable after the version reply
        // has been handled.
        IMgram m = m_converter.createMgram(m_is);
        if (m_cb != null) {
            // With history capture on, each mgram read is annotated in the capture buffer together
            // with the parent connection.
            m_cb.annotate(MgramTrace.diagnosticString(
                "", (Connection)m_connections.elementAt(0), m));
        }
        return m;
    }
    private void mainLoop()
	throws
	    IOException,
            InterruptedException,
            EMgramFormatError
    {
        // Ends when a cleanup reports the sender dead or the whole connection is dropped;
        // IOException, InterruptedException and a rethrown format error leave the method directly.
        boolean stay_in_loop = true;
        Connection connection = null;

        // Pass in a hashtable to let converter know the SecureInputStream
        Hashtable mgramProperties = new Hashtable();

        // Security objects are handed to the converter by property key; absent ones are simply not
        // put.
        if(m_sis != null)
        {
            mgramProperties.put(MgramConstants.SECURE_INPUT_STREAM, m_sis);
        }

        if(m_mp != null)
        {
            mgramProperties.put(MgramConstants.MESSAGE_PROTECTION, m_mp);
        }

        // Check if there is a ClientSecurityContext
        ClientSecurityContext csc = m_parentConnection.getSecurityContext();
        // The parent's security context is passed only when one exists.
        if ( csc != null )
        {
            mgramProperties.put(MgramConstants.CLIENT_SECURITY_CONTEXT, csc);
        }

        // pass true to denote that ttd is to be converted to ttl
        mgramProperties.put(MgramConstants.TTE_TTL_CONVERT, new Boolean(true));
        // The converter is configured once, before the first mgram is read in the loop.
        m_converter.initializeConverter(mgramProperties);

        while (stay_in_loop)
        {
	    try
	    {
		// Cleared first so a failed read leaves no stale mgram behind.
		m_mgram = null;
		m_mgram = createMgram();
	    
		// The mgram's channel selects the connection; an unknown or removed channel skips the
		// mgram and reads the next one.
		connection = (Connection)
		    m_connections.elementAt(m_mgram.getChannel());
		if (connection == null)
		{
		    continue;
		}
		// Any incoming mgram on a known channel counts as a sign of life and clears the pending
		// ping.
		if(m_pingStarted)
		{
                    // clear the ping on every incoming mgram
		    connection.getClientSender().clearPing();
		}
		if (CALLBACK)
                { 
		    callback("ClientListener", 0, 
                             new Object[]{connection, m_mgram}); 
                }

		switch (m_mgram.getType())
		{
		    // With history capture on, the sender's history is dumped before the error is handled
		    // by the catch below.
		    case -1:
			if (DIAG_MGRAM_HISTORY)
                        {
                            dumpSenderHistory();
                        }
			throw new EClientErrorMgramReceived(m_mgram);
		    case 0:
			handlePing(m_mgram, connection);
			break;
		    case 1:
			// Connect mgrams are valid only during the handshake.
			throw new EUnexpectedMgram(m_mgram);
		    // Types 2 and 12 become envelopes dispatched through the channel's sorter.
		    case 2:
                    case 12:
			handleNormal(m_mgram, connection); 
			m_mgram = null;
			break;
		    // Types 3, 14 and 20 are acknowledgements passed to the connection.
		    case 3:
		    case 14:
                    case 20:
			connection.ackReceived(m_mgram);
			break;
		    // Types 5, 16 and 22 all go to pauseIfMark.
		    case 5:
		    case 16:
                    case 22:
			connection.pauseIfMark();
			break;
		    case 6:
			connection.flowControlMgramReceived(m_mgram);
			break;
		    // Types 7 and 8 are accepted only as replies.
		    case 7:
			if (!m_mgram.isReply())
			{
			    throw new EUnexpectedMgram(m_mgram);
			}
			connection.disconnectReply();
			break;
		    case 8:
			if (!m_mgram.isReply())
			{
			    throw new EUnexpectedMgram(m_mgram);
			}
			connection.txnReplyReceived(m_mgram);
			break;				
		    // Types 18, 19 and 37 all go to the connection's point-to-point flow control handler.
		    case 18:
                    {
                        IPTPFlowControlHandler fch = 
                            connection.getConnectionInfo().getPTPFlowControlHandler();
                        
                        fch.handlePTPFlowControlMgram(m_mgram);
                    }
                    break;
                    case 19:
                    {
                        IPTPFlowControlHandler fch = 
                            connection.getConnectionInfo().getPTPFlowControlHandler();
                        
                        fch.handlePTPFlowControlMgram(m_mgram);
                    }
                    break;
		    case 23:
			connection.idrReceived(m_mgram);
			break;
		    // Operation mgrams are dispatched by operation type in handleOperation.
		    case 25:
			handleOperation(m_mgram, connection);
			m_mgram = null;
			break;
		    case 27:
			handleBatch(m_mgram);
			break;
		    case 32:
			connection.connectionSyncReceived(m_mgram);
			break;
                    case 33:
			connection.windowAckReceived(m_mgram);
			break;
		    case 37:
                    {
                        IPTPFlowControlHandler fch = 
                            connection.getConnectionInfo().getPTPFlowControlHandler();
                        
                        fch.handlePTPFlowControlMgram(m_mgram);
                    }
                    break;
		    default:
			throw new EUnexpectedMgram(m_mgram);
		}
            }
	    catch(EIntegrityCompromised ic)
	    {
		// An integrity failure sends error -3 back on this connection's channel, cleans up that
		// channel and reports the drop as -3; reading continues only if the sender is still alive.
		if (DEBUG)
		{
		    SessionConfig.logMessage(ic,SessionConfig.getLevelWarning());
		}
                handleMgramCorruption(false);
		connection.getClientSender().send(
		    MgramFactory.getMgramFactory().buildErrorMgram(
			-3,
			0,
			null, // no body
                        connection.getChannel()) // route to single jclient
		);

		// the return value of cleanup tells whether the sender
		// is still alive; keep reading in that case.
		stay_in_loop = cleanup(connection);
		connection.connectionDropped(-3,0);
	    }
	    catch(EMgramFormatError e)
	    {
                // Dumps history and asks the broker to dump its own, then rethrows to
                // listenerLoop, which cleans up every channel.
                handleMgramCorruption(true);
		// rethrow
		throw e;
	    }  
	    catch(EClientErrorMgramReceived e)
	    {
		if (DEBUG)
		{
		    SessionConfig.logMessage(e,SessionConfig.getLevelWarning());
		}
		// The outcome depends on the channel: channel 0 ends the whole connection and the loop,
		// any other channel ends only itself.
		if (connection.getChannel() == 0)
		{
		    // a CLIENT_ERROR on the administrative channel kills
		    // the whole connection; otherwise only the channel.
		    int errCode = e.getMgram().getErrorHandle().getErrCode();
		    if (errCode == -19  ||
			errCode == -20     )
		    {
			// report these as a generic protocol error
			errCode = -5;
		    }

		    // Example: a broker error carrying -20 on channel 0 reaches cleanupAll and
		    // socketDropped as -5.
		    cleanupAll(true,errCode,0,e);
		    stay_in_loop = false;
		}
		else
		{
		    // The loop continues only while the sender for this channel is still alive.
		    stay_in_loop = cleanup(connection);
		    connection.connectionDropped(-20,0);
		}
	    }
	    catch(EUnexpectedMgram e)
	    {
		if (DEBUG)
		{
		    SessionConfig.logMessage(e,SessionConfig.getLevelWarning());
		}
                // Dumps history and asks the broker for its dump before dropping only this channel
                // with -20.
                handleMgramCorruption(true);
		stay_in_loop = cleanup(connection);
		connection.connectionDropped(-20,0);
	    }
	    catch(EChecksumValidationFailed ex)
	    {
		if (DEBUG)
		{
		    SessionConfig.logMessage(
			ex, SessionConfig.getLevelWarning());
		}
                // A checksum failure drops every channel with -5 and ends the loop.
                handleMgramCorruption(true);
		cleanupAll(true,-5,0,ex);
		stay_in_loop = false;
		if (DEBUG) { debug("ERR_CHECKSUM_VALIDATION_FAILED; exiting"); }

	    }
	}
    }

    private void handleNormal(IMgram mgram, Connection connection)
	throws 
            EMgramFormatError, InterruptedException, 
            ESecurityGeneralException
    {
	// The sorter comes from the mgram's own channel. The envelope gets the message protection so
	// it can decrypt, and a bad UTF string in the mgram becomes a format error.
	MessageSorter msgSorter = (MessageSorter)
	    m_msgSorters.elementAt(mgram.getChannel());
	try
	{
	    m_tempEnv = new Envelope(mgram, true, connection, m_mp);
	    // save the ack/commit listener with the env for later.
	    m_tempEnv.setAckCommitListener(connection.getConnectionInfo());
	    msgSorter.dispatchRemoteEnv(m_tempEnv);
	    // null message reference to make sure not leaked to GC.
	    m_tempEnv = null; 
	}
	catch(UTFDataFormatException e)
	{
	    throw new EMgramFormatError(prAccessor.getString("STR002"));
	}
    }

    private void handleBatch(IMgram m)
	throws
            EMgramFormatError, InterruptedException, IOException
    {
        if (CALLBACK) { callback("Batch received", 1, null); }
        // The batch is synced before its sub-mgram list is read; an absent or empty list ends the
        // method with nothing dispatched.
        m.getBatchHandle().syncBatch();
	LinkedList mgrams = m.getOperationHandle().getMgramList();
        boolean isAtomic = m.getBatchHandle().isAtomic();
	if (mgrams == null || mgrams.isEmpty())
	{
	    return;
	}
        IMgram lastMgram = (IMgram) mgrams.getLast();
	// iterate through mgrams.
        int totalSize = 0;
        // All sub-mgrams go to the connection and sorter of the batch's channel.
        Connection connection = 
            (Connection)m_connections.elementAt(m.getChannel());
        MessageSorter msgSorter = 
            (MessageSorter)m_msgSorters.elementAt(m.getChannel());
        
        // support JMSXUserID delivery
        String senderID = null;

        // A JMSXUserID in the batch's sideband properties is copied into every sub-mgram.
        if(m.hasSidebandData())
        {
            senderID =
                (String)m.getSidebandData().getProperties().get("JMSXUserID");
        }

	Iterator iter = mgrams.iterator();
	while (iter.hasNext())
	{
	    IMgram subMgram = (IMgram)iter.next();
            if(senderID != null) {
                copyJMSXUserIDIfNecessary(senderID, m, subMgram);
            }
            // For atomic batches, non-last sub-mgrams are marked reliable and only the last
            // carries the batch's guaranteed tracking number. Example: non-last true lengths 100
            // and 200 plus a last length of 50 give the last envelope an overridden length of 350.
            if (subMgram != lastMgram)
            {
                // non-last submgram in batch
                if (isAtomic) subMgram.setReliable();
            
                Envelope subEnv = new Envelope(
                   subMgram, true, connection, m_mp,
                   0);
                totalSize += subEnv.trueLength();
                subEnv.setAckCommitListener(connection.getConnectionInfo());
                msgSorter.dispatchRemoteEnv(subEnv);
            }
            else {
                // last submgram in batch
                if (isAtomic && m.isGuarenteed()) {
                    subMgram.setGuarenteed(m.getGuarenteedTrackingNum());
                }
                Envelope subEnv = new Envelope(
                    subMgram, true, connection, m_mp);
                totalSize += subEnv.length();
                subEnv.overrideLength(totalSize);
                subEnv.setAckCommitListener(connection.getConnectionInfo());
                msgSorter.dispatchRemoteEnv(subEnv);
            }
	}
	// null message reference to make sure not leaked to GC.
	m_mgram = null; 
    }

    /**
     * Copies the batch sender's JMSXUserID into the sideband
     * properties of the given sub-mgram.
     */
    private void copyJMSXUserIDIfNecessary(String sendersUserID, IMgram batchMgram, IMgram subMgram)
    {
        // Creates sideband data when absent, then writes the property table back after adding the
        // user id.
        if(sendersUserID == null) { return; }

        subMgram.createSidebandDataIfNeeded();
        Hashtable table = subMgram.getSidebandData().getProperties();
        table.put("JMSXUserID", sendersUserID);
        subMgram.getSidebandData().setProperties(table);

        if (DEBUG) {
            debug("copyJMSXUserIDIfNecessary: "
                  + "copy userID for SubMgram, subject = " 
                  + batchMgram.getSubject()
                  + " userid= " + sendersUserID);
        }
    }

    /**
     * Handles an operation mgram according to its operation type.
     */ 
    private void handleOperation(IMgram opMgram, Connection connection)
        throws EMgramFormatError,InterruptedException,ESecurityGeneralException
    {
        // 25 unwraps an embedded mgram, 26 updates the QOP cache, 30 reports a rejection, 31 is a
        // diagnostic request; any other type fails with EAssertFailure.
        switch(opMgram.getOperationHandle().getOperationType())
        {
            case 25:
                // The embedded mgram inherits the wrapper's guaranteed tracking number, or is
                // marked reliable when the wrapper is not guaranteed, before normal handling.
                IMgram mgram = (IMgram)
                    opMgram.getOperationHandle().getMgramList().getFirst();
                if (mgram != null)
                {
                    if(opMgram.isGuarenteed())
                    {
                        mgram.setGuarenteed(
                            opMgram.getGuarenteedTrackingNum());
                    }
                    else
                    {
                        mgram.setReliable();
                    }
                    handleNormal(mgram, connection);
                }
                else
                {
                    throw new EAssertFailure(
                        "Missing embedded mgram in WRAPPED_GUAR_FORMAT_MGRAM");
                }
                break;
            case 26:
            {
        		// A null entry here means the channel was already removed, and the update is
        		// dropped.
        		Connection c = (Connection)m_connections.elementAt(opMgram.getChannel());
        		// may be null if the user has closed the receiving connection
                if (c != null)
                {
                    c.getQopCache().handleUpdate(opMgram);
                }
            }
            break;
            case 30:
                try
                {
                    // Skipped entirely when the channel's connection is gone.
                    Connection c = 
                       (Connection)m_connections.elementAt(opMgram.getChannel());

                    if (c != null)
                    {
                        Envelope e = new Envelope(
                            (IMgram)opMgram.getOperationHandle().getMgramList().getFirst(),
                            true,
                            connection,
                            m_mp);
                        // Create reader. Get the error message
                        final ObjectInput di =
                            opMgram.getPayloadInputStreamHandle();

                        // Payload layout: a boolean saying whether a UTF message follows, the
                        // message if so, then an int rejection code; a missing message stays as
                        // the empty string.
                        String errorMsg = "";
                        if (di.readBoolean())
                        {
                            errorMsg = di.readUTF();
                        }

                        // Get rejection reason
                        int errorCode = di.readInt();
                        c.handleRejection(e, errorCode, errorMsg);
                    }
                }
                catch(UTFDataFormatException e)
                {
                    // A bad UTF string and a short read both become format errors, the latter
                    // keeping the IOException as cause.
                    throw new EMgramFormatError(
                        prAccessor.getString("STR002"));
                }
		catch(java.io.IOException ioe)
		{
		    EMgramFormatError e = new EMgramFormatError(
			prAccessor.getString("STR074"));
		    e.initCause(ioe);
		    throw e;
		}
                break;
            case 31:

                // Payload is a short diagnostic type; only 0 is acted on, by dumping the sender's
                // history, and other values are only logged.
                ObjectInput di = opMgram.getPayloadInputStreamHandle();
                short type = -1;
                try {
                    type = di.readShort();
                }
                catch (java.io.IOException ioe)
                {
                    EMgramFormatError e = new EMgramFormatError(
                        prAccessor.getString("STR074"));
                    e.initCause(ioe);
                    throw e;
                }

                switch (type) {
                    case 0:
                        String appid = m_parentConnection.getApplicationId();
                        SessionConfig.logMessage(
                            "Received request to dump sender mgram history for " +
                            appid, SessionConfig.WARNING);
                        dumpSenderHistory();
                        break;

                    default:
                        SessionConfig.logMessage(
                            "Received unrecognized diagnositc mgram operation: " +
                            type, SessionConfig.WARNING);
                        break;
                }
                break;
            default:
                throw new EAssertFailure(
                    "Unknown Operation Type: "
                    + opMgram.getOperationHandle().getOperationType());
        }
    }

    private void handlePing(IMgram m, Connection connection)
	throws EUnexpectedMgram
    {
	// Requests are answered immediately. Replies carry an 8-byte tracking number at body offset 0
	// used to find the waiting job; anything that is neither request nor reply is unexpected.
	if (m.isRequest())
	{
	    connection.getClientSender().send(
		MgramFactory.getMgramFactory().buildPingReply(m));
	}
	else if (m.isReply())
	{
	    long tracking = 
                ArrayUtil.readLong(m.getRawBody(),0);

	    if (DEBUG) { debug("ping response tracking number is " 
                               + tracking); }

	    // An unknown tracking number is ignored.
	    Job j = connection.removeJob(tracking);
	    if (j == null)
	    {
		return;
	    }

	    // only publications are completed by a ping reply;
	    // any other job is put back
	    if (!(j instanceof Publication))
	    {
		// A job of another kind is put back under the same tracking number, so only a Publication
		// gets status 0.
		connection.addJob(tracking,j);
	        return;
	    }
	    
	    j.setStatus(0);
	}
	else
	{
	    throw new EUnexpectedMgram(m);
	}
    }

    public void setupSecurity(ClientSecurityContext csc, int channel)
    {
	// Copies the keys derived during the parent's handshake; any failure is turned into
	// EAssertFailure.
	try {
                csc.setSessionKey(m_sessionKey);
                csc.setDigestKey(m_digestKey);
	}
        catch(Exception e)
        {
	    throw new EAssertFailure(e);
        }
    }

    public void setPingState(boolean newState) 
    {
        // Read by mainLoop on every mgram.
        m_pingStarted = newState;
    }


    public void setThreadName()
    {
        // The URL stays "url unavailable" if reading it fails for any reason.
        String brokerUrl = "url unavailable";
        try
        {
            brokerUrl = m_parentConnection.getBrokerURL();
        }
        catch (Throwable t)
        {
            // ignore
        }
        // Non-admin threads also show the broker URL, for example the prefix, the connection's
        // string and then the URL in parentheses.
        String threadName = THREAD_NAME_PREFIX + " " +
            m_parentConnection;
        if (m_parentConnection != Connection.getAdminConnection())
        {
            threadName += " (" + 
                brokerUrl + ")";
        }
        if (DebugState.GLOBAL_DEBUG_ON)
        {
            debugName(threadName);
        }
        try 
        {
            // A SecurityException from setName leaves the old name in place.
            setName(threadName);
        }
        catch (SecurityException se)
        {
            // ignore
        }
    }

    private final void handleMgramCorruption(boolean requestPeerDump)
    {
        // Does nothing unless history capture is on. When a peer dump is requested and the
        // broker's session version is at least 30, a diagnostic operation of type 0 is sent on
        // channel 0's sender.
        if (DIAG_MGRAM_HISTORY) {
            dumpMgramHistory();
            if (requestPeerDump) {
                Connection c = (Connection)m_connections.elementAt(0);
                if (c != null && m_brokerSessionVer >= 30)
                {
                    c.getClientSender().send(MgramFactory.getMgramFactory().
                        buildDiagnosticOpMgram((short) 0,0));
                    // simple way to block listener while dump msg goes out
                    try {
                        // The one-second pause blocks this thread; if it is interrupted, the
                        // interrupt flag is set again for the caller.
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }

    private final void dumpMgramHistory()
    {
        // Logs the security context and the stream's captured history at severe level only when
        // the input stream can dump itself; otherwise it logs a single line naming the stream.
        if (m_is instanceof IDumpable) {
            
            StringBuffer buf = new StringBuffer();
            buf.append("Listener History Dump\n");
            ClientSecurityContext csc =
                m_parentConnection.getSecurityContext();
            if (csc != null) {
                csc.dump(buf);
            }
            ((IDumpable)m_is).dump(buf);
            SessionConfig.logMessage(buf.toString(), SessionConfig.SEVERE);
        }
        else {
            SessionConfig.logMessage("Listener input stream is not dumpable: " + 
                                     m_is, SessionConfig.SEVERE);
        }
    }

    private final void dumpSenderHistory()
    {
        // Does nothing when the context has no sender.
        ClientSender sender = m_context.getClientSender();
        if (sender != null) {
            sender.dumpMgramHistory();
        }
    }
}
