package com.bradetec.security.pcs;

import progress.message.crypto.SecureInputStream;

// The secure input stream of the pluggable suites; it gets no buffer, so each frame gets its own.
public class PluggableSecureInputStream extends SecureInputStream
{
}
