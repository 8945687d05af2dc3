/*
 * Adapts a java.net.Socket to ISocket by passing each call straight to it, keeping the socket's
 * own behavior and exceptions.
 */
package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class PlainSocket implements ISocket
{
    private final Socket m_socket;

    public PlainSocket(Socket s)
    {
        m_socket = s;
    }

    /**
     * As Socket.setSoTimeout defines, zero means reads block without limit and a negative value
     * throws.
     */
    public void setSoTimeout(int ms) throws IOException { m_socket.setSoTimeout(ms); }

    public void close() throws IOException { m_socket.close(); }

    public InputStream getInputStream() throws IOException { return m_socket.getInputStream(); }

    public OutputStream getOutputStream() throws IOException { return m_socket.getOutputStream(); }
}
