/*
 * I/O exception reporting an unsupported mgram version byte, which it keeps for callers and puts
 * in its message.
 */
package progress.message.zclient;

import java.io.IOException;

public class EMgramVersionMismatch extends IOException
{
    private final byte m_version;

    public EMgramVersionMismatch(byte version)
    {
        super("mgram version " + version);
        m_version = version;
    }

    public byte getVersion() { return m_version; }
}
