package progress.message.zclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.util.VersionData;

/**
 * What the broker tells the client about itself when the connect succeeds: its product name and
 * version figures.
 */
public final class BrokerConnectParms
{
    private final String m_name;
    private final short m_majorVersion;
    private final byte m_minorVersion;
    private final byte m_pointVersion;
    private final int m_buildNumber;

    public BrokerConnectParms(String name, short majorVersion, byte minorVersion, byte pointVersion, int buildNumber)
    {
        m_name = name;
        m_majorVersion = majorVersion;
        m_minorVersion = minorVersion;
        m_pointVersion = pointVersion;
        m_buildNumber = buildNumber;
    }

    public static BrokerConnectParms unserialize(InputStream in) throws IOException
    {
        // arguments are evaluated left to right: the order of serialize
        return new BrokerConnectParms(StreamUtil.readUTF(in), StreamUtil.readShort(in),
            StreamUtil.readByte(in), StreamUtil.readByte(in), StreamUtil.readInt(in));
    }

    public void serialize(OutputStream os) throws IOException
    {
        StreamUtil.writeUTF(m_name, os);
        StreamUtil.writeShort(m_majorVersion, os);
        StreamUtil.writeByte(m_minorVersion, os);
        StreamUtil.writeByte(m_pointVersion, os);
        StreamUtil.writeInt(m_buildNumber, os);
    }

    public VersionData getProductVersion()
    {
        return new VersionData(m_name, m_majorVersion, m_minorVersion, m_pointVersion, m_buildNumber);
    }
}
