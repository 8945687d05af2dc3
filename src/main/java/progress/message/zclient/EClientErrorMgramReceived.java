/*
 * I/O exception carrying the mgram that reported a client error; its message is String.valueOf of
 * that mgram.
 */
package progress.message.zclient;

import java.io.IOException;

import progress.message.msg.IMgram;

public class EClientErrorMgramReceived extends IOException
{
    private final IMgram m_mgram;

    public EClientErrorMgramReceived(IMgram m)
    {
        super(String.valueOf(m));
        m_mgram = m;
    }

    public IMgram getMgram() { return m_mgram; }
}
