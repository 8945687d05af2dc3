/*
 * Checks that two Version classes, this package's and the zclient one, print their release fields
 * from main as KEY=value lines and expose the same values through their getters.
 */
package com.bradetec.sdf;

import static org.junit.Assert.*;

import org.junit.Test;

public class VersionTest
{
    private static final String NL = IDiagnosticsConstants.NEWLINE;

    @Test
    public void bothMainsAndGettersGiveTheRelease() throws Throwable
    {
        // Lines end with IDiagnosticsConstants.NEWLINE, so the expected text is built from it
        // rather than from a literal newline.
        assertEquals( "MAJOR_VERSION=8" + NL + "MINOR_VERSION=6.0" + NL + "BUILD_NUMBER=300" + NL,
                      MainOutput.of( () -> Version.main( new String[0] ) ) );
        // MINOR_VERSION 6.0 splits into minor 6 and a point version kept as the string "0".
        assertEquals( "Release 8.6.0 Build Number 300", Version.getVersionText() );
        assertEquals( 8, Version.getMajorVersion() );
        assertEquals( 6, Version.getMinorVersion() );
        assertEquals( "0", Version.getPointVersion() );
        assertEquals( 300, Version.getBuildNumber() );
        assertEquals( "SDF", Version.getProductName() );

        // The zclient Version adds a REVISION line, and its minor field 0.5 splits into minor 0
        // and point 5, both ints.
        assertEquals( "MAJOR_VERSION=10" + NL + "MINOR_VERSION=0.5" + NL + "BUILD_NUMBER=156" + NL + "REVISION=9292" + NL,
                      MainOutput.of( () -> progress.message.zclient.Version.main( new String[0] ) ) );
        assertEquals( 10, progress.message.zclient.Version.getMajorVersion() );
        assertEquals( 0, progress.message.zclient.Version.getMinorVersion() );
        assertEquals( 5, progress.message.zclient.Version.getPointVersion() );
        assertEquals( 0, progress.message.zclient.Version.getPatchId() );
        assertEquals( 156, progress.message.zclient.Version.getBuildNumber() );
        assertEquals( 9292, progress.message.zclient.Version.getRevisionNumber() );
        assertEquals( "10.0.5", progress.message.zclient.Version.getReleaseName() );
    }
}
