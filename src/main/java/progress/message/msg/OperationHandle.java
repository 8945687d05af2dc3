/*
 * Holds an operation's type, its embedded mgrams and its payload, and reads or writes them in the
 * layout of the class comment. write serializes each mgram into its own buffer first so that its
 * length can precede it. read reverses this, parsing each length-prefixed block as a separate
 * mgram with the outer converter.
 */
package progress.message.msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/** Operation body: short opType, int n, n x (int len, whole mgram), int payloadLen, payload. */
public final class OperationHandle
{
    private final short m_operationType;
    private final LinkedList m_mgrams;
    private final byte[] m_payload;

    OperationHandle(short operationType, LinkedList mgrams, byte[] payload)
    {
        m_operationType = operationType;
        // A null list or payload becomes an empty one, so write still emits a zero count or a zero
        // length.
        m_mgrams = mgrams != null ? mgrams : new LinkedList();
        m_payload = payload != null ? payload : new byte[0];
    }

    /** Embedded mgrams are read with the outer mgram's converter (null: the factory's reading). */
    static OperationHandle read(DataInputStream in, MgramConverter conv) throws IOException
    {
        short operationType = in.readShort();
        LinkedList mgrams = new LinkedList();
        // The count read first drives the loop, so a zero or negative count gives an empty list.
        // The payload is read after the last embedded mgram, in the same order write uses.
        for (int n = in.readInt(); n > 0; n--)
        {
            mgrams.add(Mgram.read(new ByteArrayInputStream(Mgram.readBytes(in)), conv));
        }
        return new OperationHandle(operationType, mgrams, Mgram.readBytes(in));
    }

    void write(DataOutputStream out) throws IOException
    {
        out.writeShort(m_operationType);
        out.writeInt(m_mgrams.size());
        for (Iterator i = m_mgrams.iterator(); i.hasNext(); )
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ((IMgram)i.next()).writeMgramToStream(b);
            // The length is known only after the mgram has been written to the buffer, which is
            // why each one is buffered first.
            out.writeInt(b.size());
            b.writeTo(out);
        }
        out.writeInt(m_payload.length);
        out.write(m_payload);
    }

    public short getOperationType() { return m_operationType; }

    public LinkedList getMgramList() { return m_mgrams; }

    public byte[] getPayload() { return m_payload; }
}
