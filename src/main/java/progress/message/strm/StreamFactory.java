package progress.message.strm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.net.ISocket;

/**
 * Makes the listener's and the sender's socket streams, and switches them in place between
 * plain bytes (version 0) and segments (version 1, flag 0x01 adds a CRC32 per segment).
 */
public final class StreamFactory
{
    public static InputStream getListenerInputStream(ISocket s, int max, int min, int initial, boolean isJMS)
        throws IOException
    {
        return new ListenerInputStream(s.getInputStream());
    }

    public static void setupSegmentedStream(InputStream listenerStream, byte version, byte flags,
                                            ISocket s, int max, int min, int initial)
    {
        ((ListenerInputStream)listenerStream).setMode(version, flags);
    }

    public static OutputStream getSenderOutputStream(ISocket s) throws IOException
    {
        return new SenderOutputStream(s.getOutputStream());
    }

    public static void setupSegmentedOutputStream(OutputStream senderStream, byte version, byte flags)
    {
        ((SenderOutputStream)senderStream).setMode(version, flags);
    }
}
