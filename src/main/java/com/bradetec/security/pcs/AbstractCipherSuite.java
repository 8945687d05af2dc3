/*
 * Supplies cipher suites and the message protection built on them. getCipherSuite returns the
 * shared builtin suite (AES/CBC/PKCS5Padding) for "builtin"; for any other name it returns a new
 * suite, but only if the JCE accepts the name as a transformation. MessageProtection derives
 * session, digest and IV bytes from a secret with SHA-256 under separate labels. It encrypts or
 * decrypts whole frames with one doFinal each and computes HMAC-SHA256 digests. init must run
 * before process, because m_cipher is null until then.
 */
package com.bradetec.security.pcs;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import progress.message.zclient.IMessageProtection;

// A cipher suite: the built-in one, or a JCE transformation as a pluggable suite.
public abstract class AbstractCipherSuite implements IPluggableCipherSuite
{
    private static final String BUILTIN_NAME = "builtin";

    /**
     * A single shared instance; any suite flagged as builtin is mapped to it.
     */
    private static final IPluggableCipherSuite BUILTIN =
        new AbstractCipherSuite(BUILTIN_NAME, "AES/CBC/PKCS5Padding", true) {};

    private final String m_name;
    private final String m_transformation;
    private final boolean m_builtin;

    AbstractCipherSuite(String name, String transformation, boolean builtin)
    {
        m_name = name;
        m_transformation = transformation;
        m_builtin = builtin;
    }

    public String getName()
    {
        return m_name;
    }

    public String getTransformation()
    {
        return m_transformation;
    }

    public boolean isSonicCipherSuite()
    {
        return m_builtin;
    }

    public static IMessageProtection getNewMessageProtectionInstance()
    {
        return new MessageProtection(BUILTIN);
    }

    public static IMessageProtection getNewMessageProtectionInstance(IPluggableCipherSuite s)
    {
        // A suite flagged as builtin is replaced by BUILTIN, so its own transformation is not
        // used.
        return new MessageProtection(s.isSonicCipherSuite() ? BUILTIN : s);
    }

    // "builtin", or a JCE transformation such as "AES/CBC/PKCS5Padding"
    public static IPluggableCipherSuite getCipherSuite(String name) throws EInvalidCipherSuiteException
    {
        if (BUILTIN_NAME.equals(name))
            return BUILTIN;
        try
        {
            // Only checks that the JCE can supply the transformation; the Cipher it creates is
            // thrown away.
            Cipher.getInstance(name);
        }
        catch (GeneralSecurityException e)
        {
            throw new EInvalidCipherSuiteException(name);
        }
        // For a JCE suite the name and the transformation are the same string.
        return new AbstractCipherSuite(name, name, false) {};
    }

    // Keys and IV are SHA-256 hashes of a label and a secret, so both sides agree without sending them.
    private static byte[] derive(int label, byte[] secret, int len)
    {
        try
        {
            // Output is the first len bytes of SHA-256(label byte, secret). Labels 1, 2 and 3 keep
            // the session key, the digest key and the IV apart even when they come from the same
            // secret. Arrays.copyOf pads with zero bytes when len is above 32.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update((byte) label);
            return Arrays.copyOf(md.digest(secret), len);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static final class MessageProtection implements IMessageProtection
    {
        private final IPluggableCipherSuite m_suite;
        private final String m_algorithm;
        private Cipher m_cipher;

        MessageProtection(IPluggableCipherSuite suite)
        {
            m_suite = suite;
            // The key algorithm is the first segment of the transformation: "AES/CBC/PKCS5Padding"
            // gives "AES".
            m_algorithm = suite.getTransformation().split("/")[0];
        }

        public byte[] generateSessionKey(byte[] masterSecret, int keyBits)
        {
            // The length is keyBits / 8, so keyBits 128 gives 16 bytes. DESede gives 24 bytes
            // whatever keyBits is.
            return derive(1, masterSecret, m_algorithm.equalsIgnoreCase("DESede") ? 24 : keyBits / 8);
        }

        public byte[] generateDigestKey(byte[] masterSecret)
        {
            // 32 bytes, the full SHA-256 output, used as the HMAC-SHA256 key.
            return derive(2, masterSecret, 32);
        }

        public void init(int mode, byte[] key) throws GeneralSecurityException
        {
            String[] t = m_suite.getTransformation().split("/");
            // A new Cipher on each init, so the mode and key can be switched by calling init
            // again.
            m_cipher = Cipher.getInstance(m_suite.getTransformation());
            SecretKeySpec spec = new SecretKeySpec(key, m_algorithm);
            // a chaining mode needs an IV: derived from the key
            if (t.length > 1 && !t[1].equalsIgnoreCase("ECB"))
                m_cipher.init(mode, spec, new IvParameterSpec(derive(3, key, m_cipher.getBlockSize())));
            else
                m_cipher.init(mode, spec);
        }

        public byte[] process(byte[] data) throws GeneralSecurityException
        {
            // doFinal handles one whole frame, and the cipher then returns to its initialized
            // state, so the next frame uses the same key and IV.
            return m_cipher.doFinal(data);
        }

        public byte[] digest(byte[] digestKey, byte[] data)
        {
            try
            {
                // The output is 32 bytes; a new Mac is made on each call.
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(digestKey, "HmacSHA256"));
                return mac.doFinal(data);
            }
            catch (GeneralSecurityException e)
            {
                throw new IllegalStateException(e);
            }
        }

        public boolean isSonicCipherSuite()
        {
            return m_suite.isSonicCipherSuite();
        }
    }
}
