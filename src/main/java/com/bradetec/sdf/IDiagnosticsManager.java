package com.bradetec.sdf;

/**
 * Registers the providers of a container.
 */
public interface IDiagnosticsManager {
    IDiagnosticsContext register(IDiagnosticsProvider provider);

    String getContainerName();
}
