/*
 * Turns a stream of encrypted frames into plain bytes. Each frame is an int length followed by
 * that many cipher bytes, the layout Mgram.writeMgramToStream emits for a secure body. fill
 * decrypts the next frame with IMessageProtection.process once the current plain bytes are used
 * up, and the read methods serve from m_plain. initSecureInputStream must be called before
 * reading.
 */
package progress.message.crypto;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;

// Reads frames (int cipherLen, cipher bytes), decrypts each with the message protection
// and serves the plain bytes.
public class SecureInputStream extends InputStream implements ISecureInputStream
{
    private DataInputStream m_in;
    private IMessageProtection m_mp;
    private byte[] m_buffer;
    private byte[] m_plain = new byte[0];
    private int m_pos;

    /**
     * buffer may be null; when it is set, it is reused for frames that fit in it.
     */
    public void initSecureInputStream(InputStream in, IMessageProtection mp, byte[] buffer)
    {
        m_in = new DataInputStream(in);
        m_mp = mp;
        m_buffer = buffer;
    }

    public int read() throws IOException
    {
        // The mask gives 0..255, so a byte of 0xFF is not taken for -1, the end of the stream.
        return fill() ? m_plain[m_pos++] & 0xFF : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (!fill())
            return -1;
        // A read never goes past the current frame: with 10 plain bytes left and len 100, it
        // returns 10.
        int n = Math.min(len, m_plain.length - m_pos);
        System.arraycopy(m_plain, m_pos, b, off, n);
        m_pos += n;
        return n;
    }

    // Decrypts the next frame once the current one is served; false at the end of the stream.
    private boolean fill() throws IOException
    {
        // A loop, so frames that decrypt to no bytes are skipped.
        while (m_pos == m_plain.length)
        {
            int len;
            try
            {
                len = m_in.readInt();
            }
            catch (EOFException e)
            {
                // End of stream is reported only when it falls where the next frame's length would
                // start.
                return false;
            }
            // Frame of 100 bytes with a 4096-byte buffer: the buffer is used and only its first
            // 100 bytes are copied for process.
            byte[] cipher = (m_buffer != null && len <= m_buffer.length) ? m_buffer : new byte[len];
            m_in.readFully(cipher, 0, len);
            try
            {
                // process takes a whole frame
                m_plain = m_mp.process(cipher.length == len ? cipher : Arrays.copyOf(cipher, len));
            }
            catch (GeneralSecurityException e)
            {
                throw new IOException(e);
            }
            m_pos = 0;
        }
        return true;
    }
}
