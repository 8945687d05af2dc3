/*
 * Defines what the framework can ask of a component: it can change and show its trace level, dump
 * its state, run tests and named operations, and describe itself, its tags and the parameters each
 * operation takes. Results are appended to the caller's StringBuffer instead of being returned.
 */
package com.bradetec.sdf;

import java.util.HashMap;

/**
 * A component that the diagnostics framework can trace, dump and query.
 */
public interface IDiagnosticsProvider {
    void updateTraceLevel(String doiID, HashMap parameters, StringBuffer buffer);

    void showTraceLevel(String doiID, HashMap parameters, StringBuffer buffer);

    void appendStateDump(String doiID, HashMap parameters, StringBuffer buffer);

    void test(HashMap parameters, StringBuffer buffer);

    String getSubsystemName();

    String getSubsystemID();

    String describe();

    String[] getTags();

    String[] getOperations();

    String[] getDOInstances();

    /**
     * JVMHeapDiagnostics returns a map from parameter name to description, or null for an
     * operation it does not know.
     */
    HashMap describeParameters(String operationName);

    void executeOperation(String doiID, String operation, HashMap parameters, StringBuffer buffer);
}
