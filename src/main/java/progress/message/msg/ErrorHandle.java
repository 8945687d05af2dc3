package progress.message.msg;

import java.nio.ByteBuffer;

/** Error body: int code, int info, then any extra body. */
public final class ErrorHandle
{
    private final int m_errCode;
    private final int m_errInfo;

    ErrorHandle(byte[] body)
    {
        ByteBuffer b = ByteBuffer.wrap(body);
        m_errCode = b.getInt();
        m_errInfo = b.getInt();
    }

    public int getErrCode() { return m_errCode; }

    public int getErrInfo() { return m_errInfo; }
}
