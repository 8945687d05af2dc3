/*
 * Receives a provider's trace messages, with or without a timestamp or a Throwable, and reports
 * the file they go to.
 */
package com.bradetec.sdf;

import java.io.IOException;

/**
 * Output of a provider's trace messages.
 */
public interface ITracer {
    String getFilePath();

    void trace(String message, boolean logTimestamp) throws IOException;

    void trace(String message, Throwable exception, boolean logTimestamp) throws IOException;

    void close();
}
