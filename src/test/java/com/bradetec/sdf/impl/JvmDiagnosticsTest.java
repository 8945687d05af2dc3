/*
 * Exercises the jvm.threads and jvm.heap providers of a DiagnosticsManager named box. Each dump
 * writes a file into the folder given by the output parameter, reports that file's path after a
 * fixed prefix, and sets its permissions from output_access. The thread dump test also checks that
 * overwrite true reuses one file name while overwrite false creates new ones.
 */
package com.bradetec.sdf.impl;

import static org.junit.Assert.*;

import com.bradetec.sdf.DiagnosticsManagerAccess;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JvmDiagnosticsTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private DiagnosticsManager m_manager = new DiagnosticsManager( "box" );

    @After
    public void tearDown()
    {
        // The thread test installs the manager globally; clearing it keeps other tests from seeing
        // it.
        DiagnosticsManagerAccess.setManager( null );
    }

    /** Dumps the provider into the output folder; returns the file it names. */
    private File dump( String provider, String output, String overwrite, String prefix )
    {
        HashMap parameters = new HashMap();
        parameters.put( "output", output );
        parameters.put( "overwrite", overwrite );
        // Owner read and write only, checked through POSIX permissions, so these tests need a
        // POSIX file system.
        parameters.put( "output_access", "rw-------" );
        StringBuffer buffer = new StringBuffer();
        m_manager.getProvider( provider ).appendStateDump( null, parameters, buffer );
        assertTrue( buffer.toString(), buffer.toString().startsWith( prefix ) );
        File file = new File( buffer.substring( prefix.length() ) );
        // The reported file must sit directly in the requested folder, resolved to an absolute
        // path when the folder is given as a relative one.
        assertEquals( new File( output ).getAbsoluteFile(), file.getParentFile() );
        return file;
    }

    @Test
    public void threadDumpHonoursOverwriteOutputAndAccess() throws Exception
    {
        DiagnosticsManagerAccess.setManager( m_manager );
        String output = new File( m_tmp.getRoot(), "out" ).getPath();
        String prefix = "The thread dump is written to file ";
        File file = dump( "jvm.threads", output, "true", prefix );
        // With overwrite true, a second dump reports the same path as the first.
        assertEquals( file, dump( "jvm.threads", output, "true", prefix ) );
        String text = new String( Files.readAllBytes( file.toPath() ) );
        // Splitting and subtracting one counts the headers: exactly one means the second dump
        // replaced the file instead of appending to it.
        assertEquals( 1, text.split( "Instruction: jvm.threads dumpState" ).length - 1 );
        assertTrue( text.contains( "Container: box" ) );
        // The dump must list the current thread by name, and its stack passes through this test
        // method.
        assertTrue( text.contains( "\"" + Thread.currentThread().getName() + "\" Id=" ) );
        assertTrue( text.contains( "JvmDiagnosticsTest.threadDumpHonours" ) );
        assertTrue( text.contains( "Dump end time: " ) );
        assertEquals( "rw-------", PosixFilePermissions.toString( Files.getPosixFilePermissions( file.toPath() ) ) );

        File first = dump( "jvm.threads", output, "false", prefix );
        File second = dump( "jvm.threads", output, "false", prefix );
        // With overwrite false, each dump gets a new file name.
        assertNotEquals( first, second );
        // The folder then holds the overwritten file plus the two new ones, three files in all.
        assertEquals( 3, file.getParentFile().list().length );
    }

    @Test
    public void heapDumpHonoursRelativeOutputAndAccess() throws Exception
    {
        // The relative folder lands under the working directory, not the temporary folder, so the
        // file is deleted in finally.
        File file = dump( "jvm.heap", "target/dumps/heap", "true", "Binary heap dump was written to file " );
        try
        {
            assertTrue( file.getName().endsWith( ".hprof" ) );
            assertTrue( file.length() > 0 );
            assertEquals( "rw-------", PosixFilePermissions.toString( Files.getPosixFilePermissions( file.toPath() ) ) );
        }
        finally
        {
            file.delete();
        }
    }
}
