package progress.message.strm;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import progress.message.client.EChecksumValidationFailed;

/**
 * The listener's socket stream. Its own buffer keeps what was read ahead when the mode switches.
 * Segment: int length, the bytes, then an int CRC32 of them when checked.
 */
final class ListenerInputStream extends InputStream
{
    private final DataInputStream m_in;
    private boolean m_segmented;
    private boolean m_checked;
    private final CRC32 m_crc = new CRC32();
    private byte[] m_seg = new byte[0];
    private int m_pos;
    private int m_len;

    ListenerInputStream(InputStream in)
    {
        m_in = new DataInputStream(new BufferedInputStream(in));
    }

    void setMode(byte version, byte flags)
    {
        m_segmented = version == 1;
        m_checked = m_segmented && (flags & 0x01) != 0;
    }

    @Override
    public int read() throws IOException
    {
        if (!m_segmented) { return m_in.read(); }
        fill();
        return m_seg[m_pos++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (!m_segmented) { return m_in.read(b, off, len); }
        if (len == 0) { return 0; }
        fill();
        int n = Math.min(len, m_len - m_pos);
        System.arraycopy(m_seg, m_pos, b, off, n);
        m_pos += n;
        return n;
    }

    /** Reads the next segment once the current one is used up; EOF throws EOFException. */
    private void fill() throws IOException
    {
        while (m_pos == m_len)
        {
            m_len = m_in.readInt();
            m_pos = 0;
            if (m_seg.length < m_len) { m_seg = new byte[m_len]; }
            m_in.readFully(m_seg, 0, m_len);
            if (m_checked)
            {
                m_crc.reset();
                m_crc.update(m_seg, 0, m_len);
                if (m_in.readInt() != (int)m_crc.getValue())
                {
                    throw new EChecksumValidationFailed("segment CRC32 mismatch");
                }
            }
        }
    }
}
