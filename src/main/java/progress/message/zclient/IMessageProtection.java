package progress.message.zclient;

import java.security.GeneralSecurityException;

public interface IMessageProtection
{
    byte[] generateSessionKey(byte[] masterSecret, int keyBits);

    byte[] generateDigestKey(byte[] masterSecret);

    // mode as javax.crypto.Cipher: 1 encrypt, 2 decrypt
    void init(int mode, byte[] key) throws GeneralSecurityException;

    // encrypts or decrypts one whole frame
    byte[] process(byte[] data) throws GeneralSecurityException;

    byte[] digest(byte[] digestKey, byte[] data);

    boolean isSonicCipherSuite();
}
