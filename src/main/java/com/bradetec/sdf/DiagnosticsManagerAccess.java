package com.bradetec.sdf;

import com.bradetec.sdf.impl.DiagnosticsContext;

/**
 * Holds the manager of this JVM; null until one is set.
 */
public class DiagnosticsManagerAccess {
    private static IDiagnosticsManager s_manager;

    public static IDiagnosticsManager getManager() {
        return s_manager;
    }

    public static void setManager(IDiagnosticsManager manager) {
        s_manager = manager;
    }

    /**
     * A context for a provider when no manager is set (no container name).
     */
    public static IDiagnosticsContext createContext(IDiagnosticsProvider provider) {
        return new DiagnosticsContext(null, provider.getSubsystemName());
    }
}
