package progress.message.zclient;

import java.io.InputStream;

// Implementations extend InputStream and serve the decrypted bytes of the frames read from in.
public interface ISecureInputStream
{
    void initSecureInputStream(InputStream in, IMessageProtection mp, byte[] buffer);
}
