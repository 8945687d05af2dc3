/*
 * Writes a binary heap dump of the running JVM through the HotSpot diagnostic MBean, reached
 * entirely by reflection so this class still loads on JVMs without it. The static initializer
 * resolves the needed classes and methods once and clears a support flag if any lookup fails;
 * heapDumpSupported exposes that flag to callers. Both dumpHeap variants build a .hprof file name
 * from the diagnostics context, call doDumpHeap, and append either the resulting path or the
 * failure's stack trace to the caller's buffer, so no exception leaves them.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.WriterUtil;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Utilities for HotSpot heap dump support.
 * Keep this code containing all HotSpot reflection stuff in one place.
 */
public class HotSpotHeapDump implements IDiagnosticsConstants
{
    private static final String HOTSPOT_HEAP_FILE_POSTFIX = ".hprof";

    private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
    
    /**
     * Starts true and is only ever cleared, by either lookup block in the static initializer.
     */
    private static boolean m_heapDumpSupported = true;

    private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    
    private static Class HotSpotDiagnosticMXBean_CLASS;
    private static Class ManagementFactory_CLASS;
    private static Class MBeanServer_CLASS;
    private static Class MBeanServerConnection_CLASS;
    
    /**
     * Parameter types of ManagementFactory.newPlatformMXBeanProxy(MBeanServerConnection, String,
     * Class).
     */
    static Class[] NEW_PLATFORM_PROXY_SIGNATURE;
    
    private static Method newPlatformMXBeanProxy_METHOD;
    private static Method getPlatformMBeanServer_METHOD;
    
    /**
     * Parameter types of HotSpotDiagnosticMXBean.dumpHeap(String outputFile, boolean live).
     */
    static Class[] DUMP_HEAP_SIGNATURE;
    
    private static Method dumpHeap_METHOD;
    
    static
    {
        try
        {
            HotSpotDiagnosticMXBean_CLASS = Class.forName( "com.sun.management.HotSpotDiagnosticMXBean" );
            
            ManagementFactory_CLASS =  Class.forName( "java.lang.management.ManagementFactory" );
            
            MBeanServer_CLASS = Class.forName( "javax.management.MBeanServer" );
            
            MBeanServerConnection_CLASS = Class.forName( "javax.management.MBeanServerConnection" );
        }
        catch( Throwable t )
        {
            m_heapDumpSupported = false;
        }

        // these definitions must be after classes initialization
        NEW_PLATFORM_PROXY_SIGNATURE = new Class[]
        {
            MBeanServerConnection_CLASS,
            String.class,
            Class.class
        };
        
        DUMP_HEAP_SIGNATURE = new Class[]
        {
            String.class,
            boolean.class           
        };
    
        // If the class lookups above failed, ManagementFactory_CLASS or
        // HotSpotDiagnosticMXBean_CLASS is null here and getMethod throws, which this catch also
        // turns into "unsupported".
        try
        {
            newPlatformMXBeanProxy_METHOD = ManagementFactory_CLASS.getMethod( "newPlatformMXBeanProxy", NEW_PLATFORM_PROXY_SIGNATURE );
            
            getPlatformMBeanServer_METHOD = ManagementFactory_CLASS.getMethod( "getPlatformMBeanServer", EMPTY_CLASS_ARRAY );
            
            dumpHeap_METHOD = HotSpotDiagnosticMXBean_CLASS.getMethod( "dumpHeap", DUMP_HEAP_SIGNATURE  );
        }
        catch( Throwable t )
        {
            m_heapDumpSupported = false;
        }
    }
    
    
    /**
     * Relies on the static lookups having succeeded, since it invokes the cached Method fields
     * directly; failures inside the invoked methods arrive wrapped in InvocationTargetException.
     */
    private static void doDumpHeap( String fileName ) throws Exception
    {
        // use reflection to get a proxy to the HotSpotDiagnosticMXBean of the platform MBean server
        Object server = getPlatformMBeanServer_METHOD.invoke( null, EMPTY_OBJECT_ARRAY );
        
        // A static method, so the target is null; the arguments are the server connection, the
        // bean's object name and the interface the proxy implements.
        Object hotspotMBean = newPlatformMXBeanProxy_METHOD.invoke(
            null, server,
            HOTSPOT_BEAN_NAME,
            HotSpotDiagnosticMXBean_CLASS );
         
        // use reflection to dump only live objects into the file
        dumpHeap_METHOD.invoke( hotspotMBean, fileName, Boolean.TRUE );
    }

    
    /**
     * Describes the heap dump produced by this JVM.
     */
    static String describe()
    {
        return "This HotSpot JVM generates binary JVM heap dumps; 'jhat' or other third-party utilities can be used to browse the dump file";
    }
    
    
    /**
     * Tells if Hot Spot JVM heap dump is supported. 
     */
    static boolean heapDumpSupported()
    {
        return m_heapDumpSupported;
    }
    
    
    /**
     * Uses the context's file name as is, with no output folder, permission or overwrite handling;
     * any Throwable, including one from an unsupported JVM, becomes a message in the buffer.
     */
    static void dumpHeap( StringBuffer buffer, IDiagnosticsContext context )
    {
        try
        {
            String dumpFileName = context.generateFileNameBase( true ) + HOTSPOT_HEAP_FILE_POSTFIX;
            
            doDumpHeap( dumpFileName );
            
            buffer.append( "Binary heap dump was written to file " ).append( dumpFileName );
        }
        catch( Throwable t )
        {
            buffer.append( "jvm.heap" ).append( " failed to generate a heap dump for a HostSpot JVM:" );
            buffer.append( NEWLINE ).append( WriterUtil.getExceptionAsString( t ) );
        }
    }

    
    static void dumpHeap( StringBuffer buffer, IDiagnosticsContext context, Map<String, String> parameters )
    {
        try
        {
            // Boolean.parseBoolean yields false for a missing key, so without "overwrite" no
            // existing file is deleted and the context is asked with true.
            boolean overwrite = Boolean.parseBoolean( parameters.get( "overwrite" ) );
            String outputFolder = parameters.get( "output" );
            String permissions = parameters.get( "output_access" );
            String dumpFileName = context.generateFileNameBase( !overwrite ) + HOTSPOT_HEAP_FILE_POSTFIX;
            Path filePath = Paths.get( dumpFileName );

            if( outputFolder != null )
            {
                // An absolute dumpFileName is kept unchanged by resolve; a relative one is placed
                // under the absolute form of the output folder, e.g. output "dumps" and name
                // "x.hprof" give the working directory's dumps/x.hprof.
                filePath = Paths.get( outputFolder ).toAbsolutePath().resolve( filePath );
                WriterUtil.ensureParentFoldersExists( filePath );
            }

            // remove an existing dump of the same name before the JVM writes the new one
            if( overwrite )
            {
                // Needed because HotSpot's dumpHeap fails when the target file already exists.
                Files.deleteIfExists( filePath );
            }

            // now this might fail within JVM; we'll get a stack trace there and handle it below (if possible)
            doDumpHeap( filePath.toString() );

            // update with new permission
            if( permissions != null )
            {
                // Runs only after the dump so the file exists to be changed; an exception here
                // lands in the same catch as a dump failure.
                WriterUtil.setFileAccessPermissions( filePath, permissions );
            }
            
            buffer.append( "Binary heap dump was written to file " ).append( filePath.toString() );
        }
        catch( Throwable t )
        {
            buffer.append( "jvm.heap" ).append( " failed to generate a heap dump for a HostSpot JVM:" );
            buffer.append( NEWLINE ).append( WriterUtil.getExceptionAsString( t ) );
        }
    }
}
