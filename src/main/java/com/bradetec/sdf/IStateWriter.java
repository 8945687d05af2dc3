/*
 * Receives the text lines of a state dump and reports the file they are written to; close ends the
 * output.
 */
package com.bradetec.sdf;

import java.io.IOException;

/**
 * Output of a state dump.
 */
public interface IStateWriter {
    void write(String message) throws IOException;

    void writeln(String message) throws IOException;

    void writeln() throws IOException;

    void close();

    String getFilePath();
}
