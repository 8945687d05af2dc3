/*
 * Reads a failover status body in order: one byte of local state, a short count n, then n standby
 * URLs as modified-UTF strings.
 */
package progress.message.msg;

import java.io.DataInputStream;
import java.io.IOException;

/** Failover status body: byte localState, short n, n x UTF url. */
public final class FailoverStatusHandle
{
    private final byte m_localState;
    private final String[] m_standbyURLs;

    FailoverStatusHandle(DataInputStream in) throws IOException
    {
        m_localState = in.readByte();
        // A count of zero gives an empty array.
        m_standbyURLs = new String[in.readShort()];
        for (int i = 0; i < m_standbyURLs.length; i++) { m_standbyURLs[i] = in.readUTF(); }
    }

    public byte getLocalState() { return m_localState; }

    public String[] getStandbyURLs() { return m_standbyURLs; }
}
