package progress.message.zclient;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest
{
    @Test
    public void mainAndGettersGiveTheRelease()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut( new PrintStream( bytes ) );
        try
        {
            Version.main( new String[0] );
        }
        finally
        {
            System.setOut( out );
        }
        String nl = System.getProperty( "line.separator" );
        assertEquals( "MAJOR_VERSION=10" + nl + "MINOR_VERSION=0.5" + nl + "BUILD_NUMBER=156" + nl + "REVISION=9292" + nl, bytes.toString() );
        assertEquals( 10, Version.getMajorVersion() );
        assertEquals( 0, Version.getMinorVersion() );
        assertEquals( 5, Version.getPointVersion() );
        assertEquals( 0, Version.getPatchId() );
        assertEquals( 156, Version.getBuildNumber() );
        assertEquals( 9292, Version.getRevisionNumber() );
        assertEquals( "10.0.5", Version.getReleaseName() );
    }
}
