package progress.message.zclient;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Hashtable;

import progress.message.msg.IMgram;

/**
 * Keeps the quality of protection of each destination, as QOP update operations (type 26) give it.
 * Payload: UTF destination, byte QOP.
 */
public final class QopCache
{
    private final Hashtable m_qops = new Hashtable();

    public void handleUpdate(IMgram opMgram)
    {
        try
        {
            ObjectInput in = opMgram.getPayloadInputStreamHandle();
            String destination = in.readUTF();
            m_qops.put(destination, new Byte(in.readByte()));
        }
        catch (IOException e)
        {
            SessionConfig.logMessage("malformed QOP update", e, SessionConfig.WARNING);
        }
    }

    /**
     * @return the destination's QOP, or -1 when unknown
     */
    public byte getQop(String destination)
    {
        Byte qop = (Byte)m_qops.get(destination);
        return qop == null ? -1 : qop.byteValue();
    }
}
