package com.bradetec.sdf;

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
        String nl = IDiagnosticsConstants.NEWLINE;
        assertEquals( "MAJOR_VERSION=8" + nl + "MINOR_VERSION=6.0" + nl + "BUILD_NUMBER=300" + nl, bytes.toString() );
        assertEquals( "Release 8.6.0 Build Number 300", Version.getVersionText() );
        assertEquals( 8, Version.getMajorVersion() );
        assertEquals( 6, Version.getMinorVersion() );
        assertEquals( "0", Version.getPointVersion() );
        assertEquals( 300, Version.getBuildNumber() );
        assertEquals( "SDF", Version.getProductName() );
    }
}
