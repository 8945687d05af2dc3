/*
 * Supplies a compression identifier and the matching pair of stream wrappers, one inflating what
 * is read and one deflating what is written, each given the connection it serves.
 */
package progress.message.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.zclient.Connection;

public interface ICompressionFactory
{
    byte getCompressionID();

    InputStream getInflaterInputStream(InputStream in, Connection c) throws IOException;

    OutputStream getDeflaterOutputStream(OutputStream out, Connection c) throws IOException;
}
