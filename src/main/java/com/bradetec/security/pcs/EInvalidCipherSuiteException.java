/*
 * Signals that a cipher suite name names neither the builtin suite nor a transformation the JCE
 * accepts.
 */
package com.bradetec.security.pcs;

import java.security.GeneralSecurityException;

public class EInvalidCipherSuiteException extends GeneralSecurityException
{
    public EInvalidCipherSuiteException(String msg)
    {
        super(msg);
    }
}
