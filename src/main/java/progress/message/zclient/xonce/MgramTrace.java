package progress.message.zclient.xonce;

import progress.message.msg.IMgram;
import progress.message.zclient.Connection;

public final class MgramTrace
{
    /** One line: prefix, connection, then type, channel, flags, tracking number and subject. */
    public static String diagnosticString(String prefix, Connection c, IMgram m)
    {
        return prefix + c + " " + m;
    }
}
