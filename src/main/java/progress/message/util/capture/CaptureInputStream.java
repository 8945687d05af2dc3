package progress.message.util.capture;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import progress.message.util.IDumpable;

/** Records every byte read into a CaptureBuffer. */
public final class CaptureInputStream extends FilterInputStream implements IDumpable
{
    private final CaptureBuffer m_cb;

    public CaptureInputStream(InputStream in, int size)
    {
        super(in);
        m_cb = new CaptureBuffer(size);
    }

    public CaptureBuffer getCaptureBuffer() { return m_cb; }

    @Override
    public int read() throws IOException
    {
        int b = in.read();
        if (b >= 0) { m_cb.capture(b); }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = in.read(b, off, len);
        if (n > 0) { m_cb.capture(b, off, n); }
        return n;
    }

    public void dump(StringBuffer buf)
    {
        m_cb.dump(buf);
    }
}
