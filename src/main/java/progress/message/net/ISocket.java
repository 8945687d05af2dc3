/*
 * Socket operations the stream code needs: a read timeout, closing, and the input and output
 * streams, so callers need not depend on java.net.Socket directly.
 */
package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ISocket
{
    void setSoTimeout(int ms) throws IOException;

    void close() throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
