package progress.message.msg;

import java.io.IOException;

/** Batch body: boolean atomic, then the operation layout holding the sub-mgrams. */
public final class BatchHandle
{
    private final Mgram m_mgram;

    BatchHandle(Mgram m)
    {
        m_mgram = m;
    }

    public boolean isAtomic() { return m_mgram.getRawBody()[0] != 0; }

    /** Decodes the sub-mgram list now; errors throw EMgramFormatError. */
    public void syncBatch() throws IOException
    {
        m_mgram.syncOperation();
    }
}
