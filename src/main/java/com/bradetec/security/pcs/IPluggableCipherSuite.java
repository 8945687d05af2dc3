/*
 * A cipher suite by name, JCE transformation and builtin flag.
 */
package com.bradetec.security.pcs;

public interface IPluggableCipherSuite
{
    String getName();

    String getTransformation();

    boolean isSonicCipherSuite();
}
