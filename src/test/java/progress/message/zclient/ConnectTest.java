/*
 * Runs the client Connection against in-process Broker instances from the base class and against
 * one-client fake servers. It checks the successful connect, the error code that each kind of
 * failed connect leaves, both kinds of redirect, and QOP. failure() calls connect and returns the
 * code left behind, so each assertion pairs one setup with one exact code. fakeServer and
 * versionThen build the raw byte streams that make the client fail at a chosen point of the
 * connect.
 */
package progress.message.zclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

/**
 * The connect handshake, each failure code that the listener reports, the redirects, and QOP.
 */
public class ConnectTest extends BrokerTestBase
{
    private static final MgramFactory FACTORY = MgramFactory.getMgramFactory();

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /** A setting naming a fresh messages file with one message. */
    private String messages() throws IOException
    {
        // The broker reads each line as channel,subject,text, so this file holds one message on
        // channel 0 with subject news and body hello.
        File f = m_tmp.newFile();
        Files.write(f.toPath(), Collections.singletonList("0,news,hello"));
        return "messages=" + f;
    }

    /** Connects, takes the file's message, disconnects (a missing reply outlasts the timeout). */
    private static Connection receive(String url, String appid) throws Exception
    {
        Connection c = connect(url, appid);
        Envelope e = c.getMsgSorter().take(5000);
        // The body is decoded as UTF-8, the encoding the broker uses when it turns the file's text
        // into bytes.
        assertEquals("hello", new String(e.getMgram().getRawBody(), StandardCharsets.UTF_8));
        c.disconnect();
        return c;
    }

    /** The code that connect fails with. */
    private static int failure(Connection c)
    {
        try
        {
            c.connect();
        }
        catch (IOException e)
        {
            return c.getErrorCode();
        }
        // A successful connect returns 0, which equals none of the negative codes asserted, so an
        // unexpected success fails the test.
        return 0;
    }

    private static Connection con(String url)
    {
        return new Connection(url, "user1", "password1", "app");
    }

    /** A server for one client: writes the bytes, then reads until the client closes. */
    private static String fakeServer(final byte[] bytes) throws IOException
    {
        // Port 0 lets the system choose a free port, which getLocalPort then reads back to build
        // the URL.
        final ServerSocket server = new ServerSocket(0);
        Thread t = new Thread()
        {
            public void run()
            {
                // try-with-resources closes both the accepted socket and the listening socket, so
                // each fake server serves exactly one client.
                try (ServerSocket ss = server; Socket s = ss.accept())
                {
                    s.getOutputStream().write(bytes);
                    // Reading until end of stream keeps the link open until the client gives up
                    // and closes it.
                    while (s.getInputStream().read() >= 0)
                    {
                    }
                }
                catch (IOException e)
                {
                    // the test is over
                }
            }
        };
        // Daemon, so a server that never gets a client does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        return "tcp://localhost:" + server.getLocalPort();
    }

    /** A version reply of session version 24 (no failover status), then m during the connect. */
    private static byte[] versionThen(IMgram m) throws IOException
    {
        IMgram v = FACTORY.buildVersionMgram(0);
        v.setSessionVersion((byte)24);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        v.writeMgramToStream(b);
        // m is written right after the version reply, so it is the first mgram the client reads
        // during the connect.
        m.writeMgramToStream(b);
        return b.toByteArray();
    }

    @Test(timeout = 20000)
    public void connectsReceivesAndDisconnects() throws Exception
    {
        Connection c = receive(startBroker(messages()), "app");
        assertNotNull(c.getPartnerProductVersion());
        assertTrue(c.getSocketId() > 0);
    }

    @Test(timeout = 20000)
    public void failsOnWhatTheServerSends() throws Exception
    {
        // A single byte that the client cannot read as a version reply gives -5.
        assertEquals(-5, failure(con(fakeServer(new byte[] { 99 }))));
        // A type-2 mgram, the type the broker uses for messages, arriving where the connect
        // expects something else gives -19.
        assertEquals(-19, failure(con(fakeServer(versionThen(FACTORY.buildMgram((byte)2, 0, new byte[0]))))));
        // an operation body that ends before its mgram count
        assertEquals(-20, failure(con(fakeServer(versionThen(FACTORY.buildMgram((byte)25, 0, new byte[] { 1 }))))));
        // The server accepts but sends nothing. With a 200 ms timeout, the connect stops waiting
        // and reports -44.
        Connection c = con(fakeServer(new byte[0]));
        c.setSocketConnectTimeout(200);
        assertEquals(-44, failure(c));
    }

    @Test(timeout = 20000)
    public void failsOnBrokerSettings() throws Exception
    {
        // Each broker setting causes one failure. mgramVersion=25 changes the first byte of the
        // version reply, qop names a cipher suite that does not exist, and session version 26
        // breaks a connect that asks for fault tolerance.
        assertEquals(-15, failure(con(startBroker("mgramVersion=25"))));
        assertEquals(-22, failure(con(startBroker("qop=NoSuchSuite"))));
        Connection c = con(startBroker("sessionVersion=26"));
        c.setFaultToleranceEnabled(true);
        assertEquals(-36, failure(c));
    }

    @Test(timeout = 20000)
    public void failsAuthentication() throws Exception
    {
        String url = startBroker();
        // A wrong password gives -25 and an unknown user gives -27. The broker rejects an unknown
        // user as soon as it reads the CONNECT, before sending any challenge.
        assertEquals(-25, failure(new Connection(url, "user1", "wrong", "app")));
        assertEquals(-27, failure(new Connection(url, "nobody", "password1", "app")));
        // impostor=true makes the broker send a proof that does not match, and the client reports
        // -26.
        assertEquals(-26, failure(con(startBroker("impostor=true"))));
    }

    @Test(timeout = 20000)
    public void followsLoadBalancingRedirect() throws Exception
    {
        String second = startBroker();
        // With load balancing on, the first broker's answer to HELLO names the second broker's
        // URL, and getBrokerURL shows the client ended up there.
        Connection c = con(startBroker("redirect=" + second));
        c.setLoadBalancingEnabled(true);
        c.connect();
        assertEquals(second, c.getBrokerURL());
    }

    @Test(timeout = 20000)
    public void followsFailoverStandbyRedirect() throws Exception
    {
        String second = startBroker();
        // A failover status with state 0 and a list of standbys sends the client to the listed
        // standby, even without load balancing.
        Connection c = con(startBroker("failoverState=0", "standbyURLs=" + second));
        c.connect();
        assertEquals(second, c.getBrokerURL());
    }

    @Test(timeout = 20000)
    public void builtinQopWithCompression() throws Exception
    {
        // receive() checks that the message still decodes to hello once the broker encrypts with
        // the builtin suite. The test also expects a compression factory on this connection, whose
        // app id ends in $CONNECTION$.
        Connection c = receive(startBroker("qop=builtin", messages()), "app$CONNECTION$");
        assertTrue(c.getSecurityContext().isQopSecurityEnabled());
        assertNotNull(c.getCompressionFactory());
    }

    @Test(timeout = 20000)
    public void pluggableQop() throws Exception
    {
        // A JCE transformation string used as the suite name goes through the pluggable cipher
        // path, and the message must still arrive intact.
        Connection c = receive(startBroker("qop=AES/ECB/PKCS5Padding", messages()), "app");
        assertTrue(c.getSecurityContext().isQopSecurityEnabled());
    }
}
