/*
 * One shared factory reads mgrams from streams and builds outgoing mgrams of fixed types, laying
 * out each body for its type. Reading goes to Mgram.read with no converter. Most building goes
 * through buildMgram, but operation and batch mgrams are serialized by build from an
 * OperationHandle, which is also attached to the mgram. Ping, error and failover bodies are packed
 * here as big-endian fields.
 */
package progress.message.msg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import progress.message.client.EUnsupportedMgramException;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;

/** Reads mgrams of versions 24..26 and builds new ones (version 26, latest session version). */
public class MgramFactory
{
    private static final MgramFactory FACTORY = new MgramFactory();

    public static MgramFactory getMgramFactory() { return FACTORY; }

    public static IMgramConverter getMgramConverter(byte version) throws EUnsupportedMgramException
    {
        // Only Mgram.VERSION gets a converter; any other version byte throws
        // EUnsupportedMgramException.
        if (version != Mgram.VERSION) { throw new EUnsupportedMgramException("mgram version " + version); }
        return new MgramConverter();
    }

    public IMgram createMgram(InputStream in) throws EMgramVersionMismatch, EMgramFormatError, IOException
    {
        // The null converter is what OperationHandle.read passes on to any embedded mgrams as
        // well.
        return Mgram.read(in, null);
    }

    public IMgram buildMgram(byte type, int channel, byte[] body)
    {
        return new Mgram(type, channel, body);
    }

    public IMgram buildVersionMgram(int channel)
    {
        return buildMgram((byte)4, channel, null);
    }

    public IMgram buildErrorMgram(int code, int info, byte[] body, int channel)
    {
        // A null body becomes empty, so the error body is 8 bytes of code and info followed by the
        // extra bytes; for example, a 3-byte body gives an 11-byte array.
        byte[] extra = body != null ? body : new byte[0];
        return buildMgram((byte)-1, channel, ByteBuffer.allocate(8 + extra.length).putInt(code).putInt(info).put(extra).array());
    }

    public IMgram buildPingRequest(long tracking)
    {
        // The tracking value fills the whole 8-byte body big-endian, and the request goes on
        // channel 0.
        byte[] body = new byte[8];
        ArrayUtil.writeLong(body, 0, tracking);
        IMgram m = buildMgram((byte)0, 0, body);
        m.setRequest();
        return m;
    }

    public IMgram buildPingReply(IMgram request)
    {
        // The reply uses the request's channel and a copy of its body, so the tracking value comes
        // back unchanged and later changes to one body do not touch the other.
        IMgram m = buildMgram((byte)0, request.getChannel(), request.getRawBody().clone());
        m.setReply();
        return m;
    }

    public IMgram buildOperationMgram(short opType, LinkedList mgrams, byte[] payload, int channel)
    {
        return build((byte)25, false, new OperationHandle(opType, mgrams, payload), channel);
    }

    public IMgram buildDiagnosticOpMgram(short subtype, int channel)
    {
        // Type 31 operation with no embedded mgrams and a 2-byte payload holding the subtype.
        return buildOperationMgram((short)31, null, ByteBuffer.allocate(2).putShort(subtype).array(), channel);
    }

    public IMgram buildBatchMgram(boolean atomic, LinkedList mgrams, int channel)
    {
        return build((byte)27, atomic, new OperationHandle((short)0, mgrams, null), channel);
    }

    public IMgram buildFailoverStatusMgram(byte localState, String[] standbyURLs)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try
        {
            d.writeByte(localState);
            // The layout is the state byte, the URL count as a short, then each URL in writeUTF
            // form; a null array throws NullPointerException here.
            d.writeShort(standbyURLs.length);
            for (int i = 0; i < standbyURLs.length; i++) { d.writeUTF(standbyURLs[i]); }
        }
        catch (IOException e)
        {
            // An IOException here, such as writeUTF's error for a string too long to encode, is
            // rethrown unchecked as EAssertFailure.
            throw new EAssertFailure(e);
        }
        return buildMgram((byte)21, 0, b.toByteArray());
    }

    /** An operation (25) or batch (27, atomic flag first) mgram whose handle is op. */
    private IMgram build(byte type, boolean atomic, OperationHandle op, int channel)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try
        {
            // Only batches carry the atomic byte before the handle, 1 for atomic and 0 otherwise;
            // operation mgrams start directly with the handle.
            if (type == 27) { b.write(atomic ? 1 : 0); }
            op.write(new DataOutputStream(b));
        }
        catch (IOException e)
        {
            throw new EAssertFailure(e);
        }
        Mgram m = new Mgram(type, channel, b.toByteArray());
        // Keeping the handle on the mgram lets callers reach the operation without reparsing the
        // body it was written into.
        m.m_op = op;
        return m;
    }
}
