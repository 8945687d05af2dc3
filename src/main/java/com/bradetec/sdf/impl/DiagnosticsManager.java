/*
 * Keeps the providers of one named container in a map keyed by subsystem name. Each call to
 * register stores the provider and returns a new DiagnosticsContext that carries the container
 * name, so the provider's files are named after the container. The constructor registers the
 * built-in thread provider, and the heap provider only where heap dumps are supported. getProvider
 * looks providers up by the same name.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IDiagnosticsManager;
import com.bradetec.sdf.IDiagnosticsProvider;

import java.util.HashMap;

/**
 * The manager of one container: registers its providers, the built-in JVM ones first.
 */
public class DiagnosticsManager implements IDiagnosticsManager
{
    private String m_containerName;

    /**
     * Subsystem name to its provider.
     */
    private HashMap m_providers = new HashMap();


    public DiagnosticsManager( String containerName )
    {
        m_containerName = containerName;

        JVMThreadDiagnostics threads = new JVMThreadDiagnostics();
        // setContext is package-private, so the built-in providers get their context here rather
        // than by registering themselves.
        threads.setContext( register( threads ) );

        // When heap dumps are not supported, no "jvm.heap" entry is made, and getProvider returns
        // null for that name.
        if( HotSpotHeapDump.heapDumpSupported() )
        {
            JVMHeapDiagnostics heap = new JVMHeapDiagnostics();
            heap.setContext( register( heap ) );
        }
    }


    @Override
    public synchronized IDiagnosticsContext register( IDiagnosticsProvider provider )
    {
        // A second provider with the same subsystem name replaces the first in the map.
        m_providers.put( provider.getSubsystemName(), provider );
        return new DiagnosticsContext( m_containerName, provider.getSubsystemName() );
    }


    @Override
    public String getContainerName()
    {
        return m_containerName;
    }


    /**
     * Returns null for a name that was not registered.
     */
    public synchronized IDiagnosticsProvider getProvider( String subsystemName )
    {
        return (IDiagnosticsProvider)m_providers.get( subsystemName );
    }
}
