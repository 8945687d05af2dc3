/*
 * Collects written bytes in memory and sends them to the socket only on flush. Depending on the
 * mode, they go out as they are, or framed as one length-prefixed segment with an optional CRC32.
 * setMode changes the framing for later flushes, and bytes already buffered go out in the new
 * mode.
 */
package progress.message.strm;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/** The sender's socket stream: buffers until flush(), which writes plain bytes or one segment. */
final class SenderOutputStream extends OutputStream
{
    private final DataOutputStream m_out;
    private final ByteArrayOutputStream m_buf = new ByteArrayOutputStream();
    private boolean m_segmented;
    private boolean m_checked;

    SenderOutputStream(OutputStream out)
    {
        m_out = new DataOutputStream(new BufferedOutputStream(out));
    }

    void setMode(byte version, byte flags)
    {
        // Version 1 selects segments; bit 0x01 of flags asks for a CRC only when segmenting, so
        // flags are ignored for version 0.
        m_segmented = version == 1;
        m_checked = m_segmented && (flags & 0x01) != 0;
    }

    @Override
    public void write(int b) { m_buf.write(b); }

    @Override
    public void write(byte[] b, int off, int len) { m_buf.write(b, off, len); }

    @Override
    public void flush() throws IOException
    {
        // An empty buffer writes no segment, but the underlying stream is still flushed.
        if (m_buf.size() > 0)
        {
            byte[] b = m_buf.toByteArray();
            m_buf.reset();
            // For example, flushing 5 bytes in checked segmented mode writes a 4-byte length of 5,
            // the 5 bytes and a 4-byte CRC, 13 bytes in all.
            if (m_segmented) { m_out.writeInt(b.length); }
            m_out.write(b);
            if (m_checked)
            {
                CRC32 crc = new CRC32();
                crc.update(b);
                m_out.writeInt((int)crc.getValue());
            }
        }
        m_out.flush();
    }
}
