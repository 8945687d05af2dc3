package com.bradetec.sdf;

/**
 * Constants shared by the diagnostics providers and writers.
 */
public interface IDiagnosticsConstants {
    String NEWLINE = System.getProperty("line.separator");
}
