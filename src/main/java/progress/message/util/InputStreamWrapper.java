package progress.message.util;

import java.io.IOException;
import java.io.InputStream;

/** Reads through an inner stream that can be swapped in place. */
public class InputStreamWrapper extends InputStream
{
    private InputStream m_in;

    public InputStreamWrapper(InputStream in)
    {
        m_in = in;
    }

    public InputStream getInputStream() { return m_in; }

    /** Returns the stream replaced. */
    public InputStream setInputStream(InputStream in)
    {
        InputStream old = m_in;
        m_in = in;
        return old;
    }

    @Override
    public int read() throws IOException { return m_in.read(); }

    @Override
    public int read(byte[] b, int off, int len) throws IOException { return m_in.read(b, off, len); }
}
