/*
 * Serves client links on a TCP server socket: start binds the port setting, and an accept thread
 * gives each socket a Client on its own daemon thread; the Broker lock keeps stop from passing
 * between an accept and the client's registration. Each Client answers the version mgram with the
 * lower session version, the client's stream settings and agreed compression, then wraps its
 * streams to match. In its loop, type 1 mgrams run the HELLO, CONNECT, RESPONSE handshake, ending
 * on a matching proof in SUCCESS, optional QOP keys, a ping and the file's messages. Ping and type
 * 7 requests get replies, and all else is ignored.
 */
package broker;

import com.bradetec.security.pcs.AbstractCipherSuite;
import com.bradetec.security.pcs.IPluggableCipherSuite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;

import progress.message.crypto.SecureInputStream;
import progress.message.msg.IMgram;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramConverter;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.net.PlainSocket;
import progress.message.strm.StreamFactory;
import progress.message.util.ZipCompressionFactory;
import progress.message.zclient.BrokerConnectParms;
import progress.message.zclient.ClientConnectHandshaker;
import progress.message.zclient.ClientConnectParms;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.IMessageProtection;

/**
 * A small stand-in for the message broker, which cannot be had here. It serves the client's link
 * with the project's own classes: version, stream and compression agreement, the
 * connect handshake, QOP keys, then the messages of its file, ping and disconnect replies.
 * Settings: see broker.properties.
 */
public class Broker
{
    private static final MgramFactory FACTORY = MgramFactory.getMgramFactory();

    private final Properties m_settings;
    private ServerSocket m_server;
    private final List<Client> m_clients = new CopyOnWriteArrayList<Client>();
    private final Set<Long> m_socketIds = ConcurrentHashMap.<Long>newKeySet();
    private final AtomicLong m_nextSocketId = new AtomicLong(1);

    public static void main(String[] args) throws Exception
    {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(args[0]))
        {
            settings.load(in);
        }
        System.out.println("listening on port " + new Broker(settings).start());
        Thread.currentThread().join();
    }

    public Broker(Properties settings)
    {
        m_settings = settings;
    }

    /** Binds, starts accepting and returns the port. */
    public int start() throws IOException
    {
        m_server = new ServerSocket(num("port", 0));
        Thread t = new Thread("Broker accept")
        {
            public void run()
            {
                try
                {
                    while (true)
                    {
                        Socket s = m_server.accept();
                        // stop() cannot pass between the accept and the add
                        synchronized (Broker.this)
                        {
                            if (m_server.isClosed())
                            {
                                s.close();
                                return;
                            }
                            Client c = new Client(s);
                            m_clients.add(c);
                            Thread ct = new Thread(c, "Broker client");
                            ct.setDaemon(true);
                            ct.start();
                        }
                    }
                }
                catch (IOException e)
                {
                    // stopped
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return m_server.getLocalPort();
    }

    /** Sends the mgram to every connected client. */
    public void send(IMgram m)
    {
        for (Client c : m_clients)
        {
            c.write(m);
        }
    }

    public void dropClients()
    {
        for (Client c : m_clients)
        {
            c.close();
        }
    }

    public synchronized void stop()
    {
        try
        {
            m_server.close();
        }
        catch (IOException e)
        {
            // ignore
        }
        dropClients();
    }

    private String get(String key, String def)
    {
        return m_settings.getProperty(key, def).trim();
    }

    private int num(String key, int def)
    {
        return Integer.parseInt(get(key, String.valueOf(def)));
    }

    private static IMgram handshakeMgram(ByteArrayOutputStream body)
    {
        return FACTORY.buildMgram((byte)1, 0, body.toByteArray());
    }

    /** One connected client, served on its own thread. */
    private final class Client implements Runnable
    {
        private final Socket m_socket;
        private InputStream m_in;
        private OutputStream m_out;
        private final MgramConverter m_reader = new MgramConverter();
        private byte m_sessionVer;
        private long m_resumeSocketId;
        private String m_password;
        private byte[] m_clientNonce;
        private byte[] m_brokerNonce;
        // set once QOP is agreed and the first ping is out, under the write lock
        private IMessageProtection m_mp;
        private byte[] m_digestKey;

        Client(Socket socket)
        {
            m_socket = socket;
        }

        public void run()
        {
            try
            {
                ISocket s = new PlainSocket(m_socket);
                m_in = StreamFactory.getListenerInputStream(s, 0, 0, 0, false);
                m_out = StreamFactory.getSenderOutputStream(s);

                IMgram v = m_reader.createMgram(m_in);
                IMgram r = FACTORY.buildVersionMgram(0);
                m_sessionVer = (byte)Math.min(v.getSessionVersion(), num("sessionVersion", 32));
                r.setSessionVersion(m_sessionVer);
                byte streamVersion = 0;
                byte streamFlags = 0;
                if (v.hasStreamVersion())
                {
                    streamVersion = v.getStreamVersion();
                    streamFlags = v.getStreamFlags();
                    r.setStreamVersion(streamVersion);
                    r.setStreamFlags(streamFlags);
                }
                boolean zip = v.isCompressionEnabled() && Boolean.parseBoolean(get("compression", "true"));
                if (zip)
                {
                    r.setCompressionEnabled(true);
                    r.setCompressionId(v.getCompressionId());
                }
                // the mgram version is the first byte on the wire
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                r.writeMgramToStream(b);
                byte[] bytes = b.toByteArray();
                bytes[0] = (byte)num("mgramVersion", 26);
                m_out.write(bytes);
                m_out.flush();

                StreamFactory.setupSegmentedStream(m_in, streamVersion, streamFlags, s, 0, 0, 0);
                StreamFactory.setupSegmentedOutputStream(m_out, streamVersion, streamFlags);
                if (zip)
                {
                    ZipCompressionFactory cf = new ZipCompressionFactory();
                    m_in = cf.getInflaterInputStream(m_in, null);
                    m_out = cf.getDeflaterOutputStream(m_out, null);
                }

                while (true)
                {
                    IMgram m = m_reader.createMgram(m_in);
                    if (m.getType() == 1)
                    {
                        handshake(m);
                    }
                    else if (m.getType() == 0 && m.isRequest())
                    {
                        write(FACTORY.buildPingReply(m));
                    }
                    else if (m.getType() == 7 && m.isRequest())
                    {
                        IMgram reply = FACTORY.buildMgram((byte)7, m.getChannel(), null);
                        reply.setReply();
                        write(reply);
                    }
                }
            }
            catch (Exception e)
            {
                // the client is gone, or this link failed
            }
            finally
            {
                close();
                m_clients.remove(this);
            }
        }

        private void handshake(IMgram m) throws Exception
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(m.getRawBody()));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            byte subtype = in.readByte();
            if (subtype == ClientConnectHandshaker.HELLO)
            {
                in.readByte();
                in.readBoolean();
                boolean lb = in.readBoolean();
                in.readBoolean();
                if (in.readBoolean())
                {
                    in.readUTF();
                }
                if (in.readBoolean())
                {
                    m_resumeSocketId = ClientConnectParms.unserialize((InputStream)in).getResumeSocketId();
                }
                if (m_sessionVer >= 25)
                {
                    String urls = get("standbyURLs", "");
                    write(FACTORY.buildFailoverStatusMgram((byte)num("failoverState", 1),
                        urls.isEmpty() ? new String[0] : urls.split("\\s*,\\s*")));
                }
                if (lb)
                {
                    out.writeByte(ClientConnectHandshaker.LB_ANSWER);
                    out.writeUTF(get("redirect", ""));
                    write(handshakeMgram(body));
                }
            }
            else if (subtype == ClientConnectHandshaker.CONNECT)
            {
                String user = in.readUTF();
                m_clientNonce = new byte[ClientConnectHandshaker.NONCE_LENGTH];
                in.readUTF();
                in.readFully(m_clientNonce);
                for (String entry : get("users", "user1:password1").split("\\s*,\\s*"))
                {
                    if (entry.startsWith(user + ":"))
                    {
                        m_password = entry.substring(user.length() + 1);
                    }
                }
                if (m_password == null)
                {
                    write(FACTORY.buildErrorMgram(-27, 0, null, 0));
                    close();
                    return;
                }
                m_brokerNonce = new byte[ClientConnectHandshaker.NONCE_LENGTH];
                new SecureRandom().nextBytes(m_brokerNonce);
                out.writeByte(ClientConnectHandshaker.CHALLENGE);
                out.write(m_brokerNonce);
                out.write(Boolean.parseBoolean(get("impostor", "false")) ? new byte[32]
                    : hash(ClientConnectHandshaker.BROKER_PROOF));
                write(handshakeMgram(body));
            }
            else if (subtype == ClientConnectHandshaker.RESPONSE)
            {
                byte[] proof = new byte[32];
                in.readFully(proof);
                boolean ok = Arrays.equals(proof, hash(ClientConnectHandshaker.CLIENT_PROOF));
                out.writeByte(ClientConnectHandshaker.VERDICT);
                out.writeBoolean(ok);
                write(handshakeMgram(body));
                if (ok)
                {
                    connected();
                }
            }
        }

        /** Success, QOP keys, the first ping, then the messages of the file. */
        private void connected() throws Exception
        {
            long socketId = m_socketIds.contains(m_resumeSocketId)
                ? m_resumeSocketId : m_nextSocketId.getAndIncrement();
            m_socketIds.add(socketId);
            String qop = get("qop", "");
            int keyBits = num("keyBits", 128);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            out.writeByte(ClientConnectHandshaker.SUCCESS);
            out.writeLong(socketId);
            out.writeBoolean(!qop.isEmpty());
            out.writeBoolean(!qop.isEmpty());
            out.writeUTF(qop);
            out.writeInt(keyBits);
            new BrokerConnectParms("broker stand-in", (short)1, (byte)0, (byte)0, 1).serialize(out);
            write(handshakeMgram(body));

            IMessageProtection mp = null;
            if (!qop.isEmpty())
            {
                IPluggableCipherSuite suite = AbstractCipherSuite.getCipherSuite(qop);
                byte[] master = hash(ClientConnectHandshaker.MASTER_SECRET);
                IMessageProtection decrypt = AbstractCipherSuite.getNewMessageProtectionInstance(suite);
                byte[] sessionKey = decrypt.generateSessionKey(master, keyBits);
                ClientSecurityContext csc = new ClientSecurityContext(true, true);
                csc.setDigestKey(decrypt.generateDigestKey(master));
                decrypt.init(Cipher.DECRYPT_MODE, sessionKey);
                SecureInputStream sis = new SecureInputStream();
                sis.initSecureInputStream(m_in, decrypt, null);
                Hashtable props = new Hashtable();
                props.put(MgramConstants.SECURE_INPUT_STREAM, sis);
                props.put(MgramConstants.MESSAGE_PROTECTION, decrypt);
                props.put(MgramConstants.CLIENT_SECURITY_CONTEXT, csc);
                m_reader.initializeConverter(props);
                mp = AbstractCipherSuite.getNewMessageProtectionInstance(suite);
                mp.init(Cipher.ENCRYPT_MODE, sessionKey);
                m_digestKey = csc.getDigestKey();
            }
            // under the write lock, so that no mgram goes out between the ping and protection
            synchronized (this)
            {
                write(FACTORY.buildPingRequest(0));
                m_mp = mp;
            }

            // per line: channel,subject,text; consecutive lines whose subject starts with
            // "batch" go as one batch mgram
            String file = get("messages", "");
            List<String> lines = file.isEmpty() ? new LinkedList<String>()
                : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
            LinkedList batch = new LinkedList();
            for (int i = 0; i < lines.size(); i++)
            {
                String[] p = lines.get(i).split(",", 3);
                IMgram msg = FACTORY.buildMgram((byte)2, Integer.parseInt(p[0].trim()),
                    p[2].getBytes(StandardCharsets.UTF_8));
                msg.setSubject(p[1]);
                if (!p[1].startsWith("batch"))
                {
                    write(msg);
                    continue;
                }
                batch.add(msg);
                if (i + 1 == lines.size() || !lines.get(i + 1).split(",", 3)[1].startsWith("batch"))
                {
                    write(FACTORY.buildBatchMgram(false, batch, msg.getChannel()));
                    batch = new LinkedList();
                }
            }
        }

        private byte[] hash(int label)
        {
            return ClientConnectHandshaker.hash(label, m_password, m_clientNonce, m_brokerNonce);
        }

        /** Writes and flushes; a failed write closes the link. */
        synchronized void write(IMgram m)
        {
            try
            {
                m.writeMgramToStream(m_out, m_mp, m_digestKey);
                m_out.flush();
            }
            catch (IOException e)
            {
                close();
            }
        }

        void close()
        {
            try
            {
                m_socket.close();
            }
            catch (IOException e)
            {
                // ignore
            }
        }
    }
}
