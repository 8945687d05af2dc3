/*
 * Supplies deflate compression under identifier 1, wrapping streams in the default inflater and
 * deflater.
 */
package progress.message.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import progress.message.zclient.Connection;

/** Deflate compression; the deflater sync-flushes so each flush can be inflated whole. */
public final class ZipCompressionFactory implements ICompressionFactory
{
    public byte getCompressionID() { return 1; }

    public InputStream getInflaterInputStream(InputStream in, Connection c)
    {
        return new InflaterInputStream(in);
    }

    public OutputStream getDeflaterOutputStream(OutputStream out, Connection c)
    {
        // The true argument turns on sync flush, so each flush emits all pending compressed data
        // and the reader can inflate it without waiting for more.
        return new DeflaterOutputStream(out, true);
    }
}
