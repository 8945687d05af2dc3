/*
 * Holds one message unit and moves it to and from a byte stream in a fixed big-endian layout:
 * version, session version, type, a 16-bit flags word, channel, tracking number, stream bytes and
 * compression id when their flags are set, expiration, optional subject, optional sideband pairs,
 * and then the body section. read parses this layout, either plain or decrypted through the
 * converter's secure stream with a digest check; writeMgramToStream emits the same layout.
 * SIDEBAND and SECURE are worked out on write rather than taken from m_flags. Operation bodies are
 * decoded into m_op once and kept until setBody replaces the body.
 */
package progress.message.msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import progress.message.client.EIntegrityCompromised;
import progress.message.client.ESecurityGeneralException;
import progress.message.util.EAssertFailure;
import progress.message.util.capture.CaptureBuffer;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.SessionConfig;

/**
 * The one mgram class: header fields, optional subject and sideband properties, and the body.
 */
public final class Mgram implements IMgram
{
    static final byte VERSION = 26;

    /**
     * Bits of the 16-bit flags word; a reliable request has flags 0x09.
     */
    private static final int REQUEST = 0x01, REPLY = 0x02, GUARANTEED = 0x04, RELIABLE = 0x08,
        COMPRESSION = 0x10, STREAM = 0x20, SECURE = 0x40, SIDEBAND = 0x80;
    /**
     * 64 << 20 = 67,108,864 bytes, the largest body length readBytes accepts.
     */
    private static final int MAX_BODY = 64 << 20;

    private byte m_version = VERSION;
    private byte m_sessionVersion;
    private byte m_type;
    private int m_flags;                // SIDEBAND is kept as m_sideband != null
    private int m_channel;
    private long m_trackingNum;
    private byte m_streamVersion;
    private byte m_streamFlags;
    private byte m_compressionId;
    private long m_expiration;
    private String m_subject;
    private SidebandData m_sideband;
    private byte[] m_body;
    private MgramConverter m_conv;      // the settings embedded mgrams are read with
    /**
     * Null until syncOperation runs, and set back to null by setBody.
     */
    OperationHandle m_op;               // decoded operation or batch body

    Mgram(byte type, int channel, byte[] body)
    {
        // New outgoing mgrams carry the latest session version the client supports.
        m_sessionVersion = SessionConfig.getLatestSupportedClientSessionVers();
        m_type = type;
        m_channel = channel;
        setBody(body);
    }

    /**
     * Used only by read, which fills every field from the stream.
     */
    private Mgram() {}

    /**
     * Reads one whole mgram and nothing past it. Without a converter any version 24..26 is read;
     * with one only 26, secure bodies come from its secure stream and expirations may become TTLs.
     */
    static Mgram read(InputStream is, MgramConverter conv) throws IOException
    {
        // DataInputStream does no buffering, so nothing past this mgram is taken from is.
        DataInputStream in = new DataInputStream(is);
        Mgram m = new Mgram();
        m.m_version = in.readByte();
        // Without a converter, version 24 is accepted; with one, 25 throws EMgramVersionMismatch.
        if (conv != null ? m.m_version != VERSION : m.m_version < 24 || m.m_version > VERSION)
        {
            throw new EMgramVersionMismatch(m.m_version);
        }
        m.m_sessionVersion = in.readByte();
        m.m_type = in.readByte();
        m.m_flags = in.readUnsignedShort();
        // Read unsigned, so the channel is 0..65535; writeShort sends only the low 16 bits back.
        m.m_channel = in.readUnsignedShort();
        m.m_trackingNum = in.readLong();
        // The writer uses the same flag tests, so the optional bytes appear in the same places.
        if (m.is(STREAM))
        {
            m.m_streamVersion = in.readByte();
            m.m_streamFlags = in.readByte();
        }
        if (m.is(COMPRESSION)) { m.m_compressionId = in.readByte(); }
        m.m_expiration = in.readLong();
        if (in.readBoolean()) { m.m_subject = in.readUTF(); }
        if (m.is(SIDEBAND))
        {
            Hashtable t = new Hashtable();
            // A count of zero or less gives an empty table; a repeated key keeps its last value.
            for (int n = in.readShort(); n > 0; n--) { t.put(in.readUTF(), in.readUTF()); }
            m.m_sideband = new SidebandData(t);
            // Cleared because m_sideband != null now records that there are sideband properties,
            // and the writer sets the flag again from that.
            m.m_flags &= ~SIDEBAND;
        }
        // Without a converter holding a secure stream, a body marked SECURE is read as plain
        // length and bytes from in.
        if (m.is(SECURE) && conv != null && conv.m_secureStream != null)
        {
            // body section: int len, body, short digestLen, digest
            DataInputStream s = new DataInputStream(conv.m_secureStream);
            m.m_body = readBytes(s);
            byte[] digest = new byte[s.readShort()];
            s.readFully(digest);
            // The digest is computed again over the decrypted body with the converter's digest key
            // and must match byte for byte.
            if (!Arrays.equals(digest, conv.m_mp.digest(conv.m_csc.getDigestKey(), m.m_body)))
            {
                throw new EIntegrityCompromised("mgram digest mismatch");
            }
        }
        else
        {
            m.m_body = readBytes(in);
        }
        if (conv != null && conv.m_tteToTtl && m.m_expiration > 0)
        {
            // Turns an absolute time into the milliseconds left: now + 5000 gives 5000, and a time
            // already past gives 1. Expirations of zero or less are left as they are.
            m.m_expiration = Math.max(1, m.m_expiration - System.currentTimeMillis());
        }
        // Kept so that syncOperation can pass the settings on to OperationHandle for embedded
        // mgrams.
        m.m_conv = conv;
        // Type 25 bodies are decoded here, so a bad layout fails read with EMgramFormatError.
        if (m.m_type == 25) { m.syncOperation(); }
        return m;
    }

    /** int len (0..64MB), bytes. */
    static byte[] readBytes(DataInputStream in) throws IOException
    {
        int len = in.readInt();
        // Checked before allocating, so a bad length cannot cause a huge allocation.
        if (len < 0 || len > MAX_BODY) { throw new EMgramFormatError("bad length " + len); }
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    public void writeMgramToStream(OutputStream out) throws IOException
    {
        writeMgramToStream(out, null, null);
    }

    /**
     * With mp (init'ed to encrypt), SECURE is set and the body goes as one encrypted frame:
     * int cipherLen, mp.process(int len, body, short digestLen, digest). Writes only, no flush.
     */
    public void writeMgramToStream(OutputStream out, IMessageProtection mp, byte[] digestKey) throws IOException
    {
        // The whole mgram is built in memory and copied to out at the end, so a failure while
        // encrypting writes nothing to out.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // m_flags 0x41 (REQUEST | SECURE) with mp null and no sideband gives 0x01; with mp and a
        // sideband it gives 0xC1.
        int flags = m_flags & ~SECURE | (mp != null ? SECURE : 0) | (m_sideband != null ? SIDEBAND : 0);
        d.writeByte(m_version);
        d.writeByte(m_sessionVersion);
        d.writeByte(m_type);
        d.writeShort(flags);
        d.writeShort(m_channel);
        d.writeLong(m_trackingNum);
        if ((flags & STREAM) != 0)
        {
            d.writeByte(m_streamVersion);
            d.writeByte(m_streamFlags);
        }
        if ((flags & COMPRESSION) != 0) { d.writeByte(m_compressionId); }
        d.writeLong(m_expiration);
        d.writeBoolean(m_subject != null);
        if (m_subject != null) { d.writeUTF(m_subject); }
        if (m_sideband != null)
        {
            Hashtable t = m_sideband.getProperties();
            d.writeShort(t.size());
            for (Iterator i = t.entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry e = (Map.Entry)i.next();
                d.writeUTF(e.getKey().toString());
                d.writeUTF(e.getValue().toString());
            }
        }
        // plain: int len, body; secure: the same plus short digestLen, digest, as one encrypted frame
        ByteArrayOutputStream p = mp == null ? b : new ByteArrayOutputStream();
        // For a plain mgram, p and pd are the header's own streams, so the body follows the header
        // directly.
        DataOutputStream pd = mp == null ? d : new DataOutputStream(p);
        pd.writeInt(m_body.length);
        pd.write(m_body);
        if (mp != null)
        {
            // The digest covers only the body, not the header.
            byte[] digest = mp.digest(digestKey, m_body);
            pd.writeShort(digest.length);
            pd.write(digest);
            try
            {
                // One process call covers length, body and digest, so the reader gets the whole
                // section as one frame.
                byte[] cipher = mp.process(p.toByteArray());
                d.writeInt(cipher.length);
                d.write(cipher);
            }
            catch (GeneralSecurityException e)
            {
                throw new ESecurityGeneralException(e.toString());
            }
        }
        b.writeTo(out);
    }

    /** Decodes the operation layout of the body (after a batch's atomic flag) once. */
    void syncOperation() throws EMgramFormatError
    {
        // Decoded once; setBody clears m_op so that a new body is decoded again.
        if (m_op != null) { return; }
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(m_body));
            // Type 27 bodies start with a boolean, the atomic flag read by BatchHandle, which is
            // skipped here.
            if (m_type == 27) { in.readBoolean(); }
            m_op = OperationHandle.read(in, m_conv);
        }
        catch (IOException e)
        {
            // Any IOException, such as an EOF on a short body, is reported as a format error, with
            // the original kept as its cause.
            EMgramFormatError f = new EMgramFormatError(e.toString());
            f.initCause(e);
            throw f;
        }
    }

    private boolean is(int flag) { return (m_flags & flag) != 0; }

    /**
     * Sets the bit when b is true and clears it otherwise; other bits are kept.
     */
    private void set(int flag, boolean b) { m_flags = b ? m_flags | flag : m_flags & ~flag; }

    public byte getVersion() { return m_version; }
    public byte getSessionVersion() { return m_sessionVersion; }
    public void setSessionVersion(byte v) { m_sessionVersion = v; }
    public byte getType() { return m_type; }
    public int getChannel() { return m_channel; }
    public void setChannel(int c) { m_channel = c; }

    public boolean isRequest() { return is(REQUEST); }
    public void setRequest() { set(REQUEST, true); }
    public boolean isReply() { return is(REPLY); }
    public void setReply() { set(REPLY, true); }
    public boolean isGuarenteed() { return is(GUARANTEED); }
    public long getGuarenteedTrackingNum() { return m_trackingNum; }
    /**
     * The tracking number is the same field that setTrackingNum changes later.
     */
    public void setGuarenteed(long trackingNum) { set(GUARANTEED, true); m_trackingNum = trackingNum; }
    public boolean isReliable() { return is(RELIABLE); }
    public void setReliable() { set(RELIABLE, true); }
    public long getTrackingNum() { return m_trackingNum; }
    public void setTrackingNum(long t) { m_trackingNum = t; }

    public boolean isCompressionEnabled() { return is(COMPRESSION); }
    public void setCompressionEnabled(boolean b) { set(COMPRESSION, b); }
    public byte getCompressionId() { return m_compressionId; }
    /**
     * Written only while COMPRESSION is set.
     */
    public void setCompressionId(byte id) { m_compressionId = id; }
    public boolean hasStreamVersion() { return is(STREAM); }
    public byte getStreamVersion() { return m_streamVersion; }
    /**
     * Sets STREAM as well; setStreamFlags does not, and stream flags are written only while STREAM
     * is set.
     */
    public void setStreamVersion(byte v) { set(STREAM, true); m_streamVersion = v; }
    public byte getStreamFlags() { return m_streamFlags; }
    public void setStreamFlags(byte f) { m_streamFlags = f; }
    public boolean isSecure() { return is(SECURE); }
    /**
     * Affects only isSecure: writeMgramToStream sets SECURE only when it is given mp.
     */
    public void setSecure(boolean b) { set(SECURE, b); }

    public long getExpiration() { return m_expiration; }
    public void setExpiration(long e) { m_expiration = e; }
    public String getSubject() { return m_subject; }
    public void setSubject(String s) { m_subject = s; }
    public boolean hasSidebandData() { return m_sideband != null; }
    public SidebandData getSidebandData() { return m_sideband; }

    public void createSidebandDataIfNeeded()
    {
        if (m_sideband == null) { m_sideband = new SidebandData(new Hashtable()); }
    }

    public byte[] getRawBody() { return m_body; }

    public void setBody(byte[] b)
    {
        // Null becomes an empty body, so m_body.length is safe to use elsewhere.
        m_body = b != null ? b : new byte[0];
        m_op = null;
    }

    /**
     * Reads two ints from the start of the body; a body shorter than 8 bytes makes ByteBuffer
     * throw BufferUnderflowException.
     */
    public ErrorHandle getErrorHandle() { return new ErrorHandle(m_body); }

    public OperationHandle getOperationHandle()
    {
        try
        {
            syncOperation();
        }
        catch (EMgramFormatError e)
        {
            // Rethrown as EAssertFailure, because the interface method declares no checked
            // exception.
            throw new EAssertFailure(e);
        }
        return m_op;
    }

    public BatchHandle getBatchHandle() { return new BatchHandle(this); }

    public FailoverStatusHandle getFailoverStatusNotificationHandle()
    {
        try
        {
            // Parsed again on each call; a short or bad body throws EAssertFailure.
            return new FailoverStatusHandle(new DataInputStream(new ByteArrayInputStream(m_body)));
        }
        catch (IOException e)
        {
            throw new EAssertFailure(e);
        }
    }

    public ObjectInput getPayloadInputStreamHandle()
    {
        return new PayloadInput(getOperationHandle().getPayload());
    }

    /** One line: type, channel, flags, tracking number, subject. */
    @Override
    public String toString()
    {
        // The flags shown leave out SIDEBAND on an mgram that was read, because read clears that
        // bit.
        return "type=" + m_type + " channel=" + m_channel + " flags=0x" + Integer.toHexString(m_flags)
            + " trackingNum=" + m_trackingNum + " subject=" + m_subject;
    }

    public void dump()
    {
        StringBuffer buf = new StringBuffer("Mgram version=" + m_version + " sessionVersion=" + m_sessionVersion
            + " " + this + "\n  streamVersion=" + m_streamVersion + " streamFlags=" + m_streamFlags
            + " compressionId=" + m_compressionId + " expiration=" + m_expiration);
        if (m_sideband != null) { buf.append("\n  sideband=").append(m_sideband.getProperties()); }
        buf.append("\n  body (").append(m_body.length).append(" bytes):");
        // Sized to the body so that all of it is captured for the hex dump.
        CaptureBuffer cb = new CaptureBuffer(m_body.length);
        cb.capture(m_body, 0, m_body.length);
        cb.dump(buf);
        SessionConfig.getLog().print(buf);
    }

    /** ObjectInput over an operation payload. */
    private static final class PayloadInput extends DataInputStream implements ObjectInput
    {
        PayloadInput(byte[] b)
        {
            super(new ByteArrayInputStream(b));
        }

        public Object readObject() throws ClassNotFoundException, IOException
        {
            // A new ObjectInputStream reads a serialization header on each call, so each object
            // must have been written with its own ObjectOutputStream.
            return new ObjectInputStream(this).readObject();
        }
    }
}
