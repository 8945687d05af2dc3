/*
 * Tests AbstractDiagnosticsProvider through a minimal subclass named sdftest. It covers
 * registration with and without a DiagnosticsManager, the file-based state dump with its header
 * and footer, trace level switching written to sdftest.trace, and the operation and parameter
 * descriptions. The manager is shared statically through DiagnosticsManagerAccess, so tearDown
 * clears it and deletes the trace file after each test to keep the tests independent.
 */
package com.bradetec.sdf;

import static org.junit.Assert.*;

import com.bradetec.sdf.impl.DiagnosticsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

public class ProviderTest
{
    static class TestProvider extends AbstractDiagnosticsProvider
    {
        TestProvider()
        {
            super( "sdftest" );
            // The state text that each dump must place between its start and end times.
            m_stateDescription = "state-42";
        }
    }

    private TestProvider m_provider = new TestProvider();

    @After
    public void tearDown()
    {
        DiagnosticsManagerAccess.setManager( null );
        // Tracing tests create this file in the working directory; trace() returns its absolute
        // path.
        new File( "sdftest.trace" ).delete();
    }

    /** Dumps the provider's state and returns the file's text, deleting the file. */
    private String dumpState() throws Exception
    {
        StringBuffer buffer = new StringBuffer();
        m_provider.appendStateDump( null, new HashMap(), buffer );
        // The buffer is the assertion message, so a failure shows what the provider said when no
        // file path came back.
        assertTrue( buffer.toString(), buffer.toString().startsWith( "State written to file " ) );
        // Everything after the fixed prefix is the dump file's path.
        File file = new File( buffer.substring( "State written to file ".length() ) );
        String text = new String( Files.readAllBytes( file.toPath() ) );
        // Deleting here stops dump files piling up between tests, and the assertion also proves
        // the file existed.
        assertTrue( file.delete() );
        return text;
    }

    private String trace( String level )
    {
        HashMap parameters = new HashMap();
        parameters.put( "stringTraceLevel", level );
        StringBuffer buffer = new StringBuffer();
        // The update's answer is discarded by clearing the buffer; only showTraceLevel's reply is
        // checked.
        m_provider.updateTraceLevel( null, parameters, buffer );
        buffer.setLength( 0 );
        m_provider.showTraceLevel( null, parameters, buffer );
        assertEquals( "Trace level is: " + level, buffer.toString() );
        return new File( "sdftest.trace" ).getAbsolutePath();
    }

    @Test
    public void registersWithManagerAndDumpsStateWithHeaderAndFooter() throws Exception
    {
        DiagnosticsManager manager = new DiagnosticsManager( "box" );
        DiagnosticsManagerAccess.setManager( manager );
        // register gives a non-null result both with a manager and, in the next test, without one.
        assertNotNull( m_provider.register() );
        assertSame( m_provider, manager.getProvider( "sdftest" ) );

        String text = dumpState();
        // The manager's name appears as the Container line directly after the Instruction line.
        assertTrue( text, text.contains( "Instruction: sdftest dumpState" + IDiagnosticsConstants.NEWLINE + "Container: box" ) );
        assertTrue( text.contains( "Host: " ) );
        assertTrue( text.indexOf( "Dump start time: " ) < text.indexOf( "state-42" ) );
        assertTrue( text.indexOf( "state-42" ) < text.indexOf( "Dump end time: " ) );
    }

    @Test
    public void registersAndDumpsWithoutManager() throws Exception
    {
        assertNotNull( m_provider.register() );
        String text = dumpState();
        assertTrue( text, text.contains( "Instruction: sdftest dumpState" ) );
        // Without a manager the dump has no Container line at all.
        assertFalse( text.contains( "Container:" ) );
        assertTrue( text.contains( "Dump end time: " ) );
    }

    @Test
    public void dumpWithoutContextReportsFailure()
    {
        StringBuffer buffer = new StringBuffer();
        m_provider.appendStateDump( null, new HashMap(), buffer );
        // Here register is never called, and the dump reports a failure naming the provider
        // instead of a file path.
        assertTrue( buffer.toString().startsWith( "sdftest failed to write state dump:" ) );
    }

    @Test
    public void tracesOnOffAndOnAgain() throws Exception
    {
        DiagnosticsManagerAccess.setManager( new DiagnosticsManager( "box" ) );
        m_provider.register();
        // Basic, then off, then verbose. The path from the first call is read at the end, and both
        // start lines must be in it, so switching tracing off and on again adds to the same file
        // rather than replacing it.
        String path = trace( AbstractDiagnosticsProvider.BASIC_TRACE_LEVEL );
        trace( AbstractDiagnosticsProvider.NON_TRACE_LEVEL );
        trace( AbstractDiagnosticsProvider.VERBOSE_TRACE_LEVEL );
        String text = new String( Files.readAllBytes( new File( path ).toPath() ) );
        assertTrue( text, text.contains( "Start tracing with tracing level 'basic_trace'" ) );
        assertTrue( text, text.contains( "Start tracing with tracing level 'verbose_trace'" ) );
    }

    @Test
    public void describesOperationsAndParameters()
    {
        // Cloned before sorting so the provider's own array is left untouched.
        String[] operations = m_provider.getOperations().clone();
        Arrays.sort( operations );
        assertArrayEquals( new String[] { "describe", "dumpState", "listDiagnosticsInstances", "updateTraceLevel" }, operations );
        assertTrue( m_provider.describeParameters( "updateTraceLevel" ).containsKey( "stringTraceLevel" ) );
        // An operation without parameters yields an empty map, while an unknown operation yields
        // null.
        assertTrue( m_provider.describeParameters( "dumpState" ).isEmpty() );
        assertNull( m_provider.describeParameters( "nothing" ) );

        StringBuffer buffer = new StringBuffer();
        // Unknown operations and test() are answered with text ending in a not-implemented notice,
        // not with an exception.
        m_provider.executeOperation( null, "reset", new HashMap(), buffer );
        assertTrue( buffer.toString().endsWith( " does not implement 'reset'" ) );
        buffer.setLength( 0 );
        m_provider.test( new HashMap(), buffer );
        assertTrue( buffer.toString().endsWith( " does not implement test()" ) );

        // The manager also carries built-in providers, reachable by name like registered ones.
        IDiagnosticsProvider threads = new DiagnosticsManager( "box" ).getProvider( "jvm.threads" );
        assertEquals( 2, threads.getOperations().length );
        assertEquals( 3, threads.describeParameters( "dumpState" ).size() );
        assertTrue( threads.describe().startsWith( "Generates a JVM thread dump." ) );
    }
}
