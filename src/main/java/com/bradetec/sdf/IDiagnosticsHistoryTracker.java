package com.bradetec.sdf;

/**
 * Keeps the latest items of a history.
 */
public interface IDiagnosticsHistoryTracker {
    Object getHistoryItem();

    void appendHistory(StringBuffer buffer);
}
