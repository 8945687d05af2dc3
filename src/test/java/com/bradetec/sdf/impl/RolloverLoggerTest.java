/*
 * Tests a size-limited logger that writes lines to a base file and, past half its limit, also to
 * an overflow file next to it, and it tests the demo run of the logger's main method. The first
 * test follows which lines end up in which file as the writes cross half the limit and then the
 * full limit. The second test runs main into a fixed folder, checks the total size and the last
 * line, and then deletes everything the run left.
 */
package com.bradetec.sdf.impl;

import static org.junit.Assert.*;

import com.bradetec.sdf.MainOutput;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RolloverLoggerTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private static List<String> lines( File file ) throws Exception
    {
        return Files.readAllLines( file.toPath() );
    }

    @Test
    public void startsOverflowAtHalfAndRollsOverAtLimit() throws Exception
    {
        File base = new File( m_tmp.getRoot(), "t.txt" );
        File ovrflw = new File( m_tmp.getRoot(), "t_ovrflw.txt" );
        // each line counts as 20 bytes or more against a limit of 100
        RolloverLogger logger = new RolloverLogger( base.getPath(), 100 );
        // getFilePath reports the absolute form of the path given to the constructor.
        assertEquals( base.getAbsolutePath(), logger.getFilePath() );
        logger.writeln( "message-00000000001" );
        logger.writeln( "message-00000000002" );
        assertFalse( ovrflw.exists() );
        // The third line brings the total to about 60 bytes, past half of the 100-byte limit, so
        // the overflow file is created holding only this line.
        logger.writeln( "message-00000000003" );
        assertEquals( Arrays.asList( "message-00000000003" ), lines( ovrflw ) );
        logger.writeln( "message-00000000004" );
        logger.writeln( "message-00000000005" );
        logger.writeln( "message-00000000006" );
        logger.close();
        assertEquals( Arrays.asList( "message-00000000003", "message-00000000004", "message-00000000005" ), lines( base ) );
        assertEquals( Arrays.asList( "message-00000000006" ), lines( ovrflw ) );
    }

    @Test
    public void mainKeepsTheLatestTenThousandBytes() throws Throwable
    {
        // the folder may be left by the README's run
        File folder = new File( "c:/sonic/test" );
        folder.mkdirs();
        try
        {
            // main runs with no arguments through MainOutput.of, and its files are then read from
            // the folder created above.
            MainOutput.of( () -> RolloverLogger.main( new String[0] ) );
            File base = new File( folder, "trace.txt" );
            File ovrflw = new File( folder, "trace_ovrflw.txt" );
            // Base and overflow together stay within 10000 bytes however many lines main wrote.
            assertTrue( base.length() + ovrflw.length() <= 10000 );
            List<String> lines = lines( ovrflw );
            // The newest line, the one ending in 6999, is the last line of the overflow file, so
            // rollover never drops the latest output.
            assertTrue( lines.get( lines.size() - 1 ).endsWith( "] xxxxxxxxx 6999" ) );
        }
        finally
        {
            // Cleanup runs in finally, so it happens even when an assert fails. Deleting a parent
            // folder quietly returns false if that folder still holds other entries.
            for( File file : folder.listFiles() )
            {
                file.delete();
            }
            folder.delete();
            new File( "c:/sonic" ).delete();
            new File( "c:" ).delete();
        }
    }
}
