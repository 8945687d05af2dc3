/*
 * Exposes JVM heap dumps as a diagnostics provider named "jvm.heap". The static tables describe
 * the parameters of its two operations, dumpState and describe, and OPERATIONS is derived from
 * them. appendStateDump and describe pass the work to HotSpotHeapDump, which uses the context that
 * DiagnosticsManager set right after registering. The trace level cannot be changed.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.IDiagnosticsContext;

import java.util.HashMap;

/**
 * JVM heap dump diagnostics plugin.
 */
public class JVMHeapDiagnostics extends AbstractDiagnosticsProvider
{
    private static String[] OPERATIONS;

    private static HashMap DUMP_STATE_PARAM_DESCIPTOR = new HashMap();

    private static HashMap DESCRIBE_PARAM_DESCIPTOR = new HashMap();

    private static HashMap PARAM_DESCRIPTOR = new HashMap();

    static
    {
        // The dump's parameter keys match those that DiagnosticsContext.getStateWriter reads.
        DUMP_STATE_PARAM_DESCIPTOR.put( "overwrite",     OP_PARAM_OVERWRITE_DESCRIPTION + " Default to false" );
        DUMP_STATE_PARAM_DESCIPTOR.put( "output",        OP_PARAM_OUTPUT_LOCATION_DESCRIPTION );
        DUMP_STATE_PARAM_DESCIPTOR.put( "output_access", OP_PARAM_FILE_ACCESS_DESCRIPTION );

        PARAM_DESCRIPTOR.put( "dumpState", DUMP_STATE_PARAM_DESCIPTOR );
        // describe takes no parameters, so its descriptor map stays empty.
        PARAM_DESCRIPTOR.put( "describe", DESCRIBE_PARAM_DESCIPTOR );

        // Built last in the static block, after PARAM_DESCRIPTOR has been filled.
        OPERATIONS = AbstractDiagnosticsProvider.toOpnameArray( PARAM_DESCRIPTOR );
    }


    /**
     * Package-private: only code in this package, such as DiagnosticsManager, creates the
     * provider.
     */
    JVMHeapDiagnostics()
    {
        super( "jvm.heap" );
    }


    /**
     * Must be called before appendStateDump, which hands m_diagnosticsContext on.
     */
    void setContext( IDiagnosticsContext diagContext )
    {
        m_diagnosticsContext = diagContext;
    }


    @Override
    public String describe()
    {
        return HotSpotHeapDump.describe();
    }


    /**
     * Write out the binary heap dump; empty parameters take a unique name in the working folder.
     */
    @Override
    public void appendStateDump( String doiIDNotUsed, HashMap parameters, StringBuffer buffer )
    {
        // With no parameters, HotSpotHeapDump is called without a parameter map; any entry at all
        // selects the overload that takes the map.
        if( parameters.isEmpty() )
        {
            HotSpotHeapDump.dumpHeap( buffer, m_diagnosticsContext );
        }
        else
        {
            HotSpotHeapDump.dumpHeap( buffer, m_diagnosticsContext, parameters );
        }
    }


    @Override
    public HashMap describeParameters( String operationName )
    {
        // Returns null for a name other than dumpState or describe.
        return (HashMap)PARAM_DESCRIPTOR.get( operationName );
    }


    /**
     * Implementation of the interface method (no dynamic trace level control here).
     */
    @Override
    public void updateTraceLevel( String doiID, HashMap parameters, StringBuffer buffer )
    {
        // no-op
    }


    @Override
    public String[] getOperations()
    {
        // The shared static array is returned, not a copy.
        return OPERATIONS;
    }
}
