/*
 * Builds a diagnostics manager and installs it as the JVM-wide one, then registers a small
 * provider of its own and prints three things from it through one reused buffer: the result of
 * setting its trace level, the trace level it reports, and its state dump. It then asks the
 * manager's built-in jvm.threads and jvm.heap providers to dump their state into the folder named
 * by args[0].
 */
import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.sdf.impl.DiagnosticsManager;

import java.io.File;
import java.util.HashMap;

/**
 * Traces and dumps a provider of its own, then dumps the JVM threads and heap into the folder args[0].
 */
public class SdfExample
{
    static class CounterProvider extends AbstractDiagnosticsProvider
    {
        CounterProvider()
        {
            // getProvider finds a provider by the name passed to super, as the manager does with
            // "jvm.heap".
            super( "example.counter" );
            m_stateDescription = "counter=42";
        }
    }

    public static void main( String[] args )
    {
        DiagnosticsManager manager = new DiagnosticsManager( "example" );
        DiagnosticsManagerAccess.setManager( manager );
        CounterProvider provider = new CounterProvider();
        provider.register();

        HashMap parameters = new HashMap();
        parameters.put( "stringTraceLevel", AbstractDiagnosticsProvider.BASIC_TRACE_LEVEL );
        StringBuffer buffer = new StringBuffer();
        provider.updateTraceLevel( null, parameters, buffer );
        System.out.println( buffer );
        // The buffer is emptied between calls, so each print shows the output of only one call.
        buffer.setLength( 0 );
        provider.showTraceLevel( null, parameters, buffer );
        System.out.println( buffer );
        buffer.setLength( 0 );
        provider.appendStateDump( null, new HashMap(), buffer );
        System.out.println( buffer );

        // Cleared so that the trace-level key is not passed on to the dump calls.
        parameters.clear();
        parameters.put( "output", new File( args[0] ).getAbsolutePath() );
        // Passed as a string, as DiagnosticsContext.getStateWriter reads it with toString and
        // Boolean.parseBoolean.
        parameters.put( "overwrite", "true" );
        parameters.put( "output_access", "rw-r--r--" );
        for( String name : new String[] { "jvm.threads", "jvm.heap" } )
        {
            buffer.setLength( 0 );
            // The manager's constructor registers jvm.threads, and registers jvm.heap only when
            // HotSpotHeapDump.heapDumpSupported() is true.
            manager.getProvider( name ).appendStateDump( null, parameters, buffer );
            System.out.println( buffer );
        }
    }
}
