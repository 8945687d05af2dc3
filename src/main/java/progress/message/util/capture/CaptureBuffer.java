package progress.message.util.capture;

import java.util.Iterator;
import java.util.LinkedList;

/** Keeps the last bytes read, and text annotations at the points they were made. */
public final class CaptureBuffer
{
    private final byte[] m_buf;
    private long m_count;                                   // bytes captured so far
    private final LinkedList<Object[]> m_notes = new LinkedList<Object[]>();  // {position, text}

    public CaptureBuffer(int size)
    {
        m_buf = new byte[size];
    }

    public void capture(byte[] b, int off, int len)
    {
        for (int i = 0; i < len; i++) { capture(b[off + i]); }
    }

    public void capture(int b)
    {
        m_buf[(int)(m_count++ % m_buf.length)] = (byte)b;
    }

    public void annotate(String s)
    {
        m_notes.add(new Object[] { m_count, s });
        // drop annotations whose bytes are gone
        while ((Long)m_notes.getFirst()[0] < m_count - m_buf.length) { m_notes.removeFirst(); }
    }

    /** Appends the kept bytes in hex, 32 a line, with the annotations in their place. */
    public void dump(StringBuffer buf)
    {
        long p = Math.max(0, m_count - m_buf.length);
        Iterator<Object[]> it = m_notes.iterator();
        while (true)
        {
            Object[] note = it.hasNext() ? it.next() : null;
            long end = note == null ? m_count : (Long)note[0];
            for (int n = 0; p < end; p++, n++)
            {
                buf.append(n % 32 == 0 ? "\n" : " ")
                   .append(Integer.toHexString(m_buf[(int)(p % m_buf.length)] & 0xFF | 0x100).substring(1));
            }
            if (note == null) { break; }
            buf.append("\n").append(note[1]);
        }
        buf.append("\n");
    }
}
