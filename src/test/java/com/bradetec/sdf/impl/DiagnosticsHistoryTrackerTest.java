/*
 * Tests DiagnosticsHistoryTracker, which holds a fixed set of reusable items. getHistoryItem hands
 * out the next slot for the caller to fill, and appendHistory writes a leading line, a title line,
 * and then one timestamped line per kept item.
 */
package com.bradetec.sdf.impl;

import static org.junit.Assert.*;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.MainOutput;

import org.junit.Test;

public class DiagnosticsHistoryTrackerTest
{
    /** A tracker of 5 slots after the given number of items; returns its unformatted history lines. */
    private static String[] history( int count )
    {
        DiagnosticsHistoryTracker.TestItem[] items = new DiagnosticsHistoryTracker.TestItem[ 5 ];
        for( int i = 0; i < items.length; i++ )
        {
            items[i] = new DiagnosticsHistoryTracker.TestItem();
        }
        DiagnosticsHistoryTracker tracker = new DiagnosticsHistoryTracker( "T", items );
        for( int i = 0; i < count; i++ )
        {
            ( (DiagnosticsHistoryTracker.TestItem)tracker.getHistoryItem() ).m_value = "item" + i;
        }
        StringBuffer buffer = new StringBuffer();
        tracker.appendHistory( buffer, false );
        // The history starts with a line before the title, so the title is lines[1] and items
        // start at lines[2].
        return buffer.toString().split( IDiagnosticsConstants.NEWLINE );
    }

    private static void assertItems( String[] lines, int first, int last )
    {
        assertEquals( "T", lines[1] );
        // Leading line, title, and one line per item: for first 0 and last 2 that gives 2 - 0 + 3
        // = 5 lines.
        assertEquals( last - first + 3, lines.length );
        for( int i = first; i <= last; i++ )
        {
            // With false the timestamps are unformatted: digits directly followed by UTC.
            assertTrue( lines[i - first + 2], lines[i - first + 2].matches( "\\d+UTC item" + i ) );
        }
    }

    @Test
    public void keepsItemsBeforeWrapping()
    {
        // With no items, the title line carries a No items marker instead of item lines following
        // it.
        assertEquals( "T *** No items ***", history( 0 )[1] );
        assertItems( history( 3 ), 0, 2 );
    }

    @Test
    public void mainPrintsItems39To58() throws Throwable
    {
        String[] lines = MainOutput.of( () -> DiagnosticsHistoryTracker.main( new String[0] ) ).split( IDiagnosticsConstants.NEWLINE );
        assertEquals( "My Tracker", lines[1] );
        // Leading line, title, and twenty items numbered 39 to 58, the only ones the demo's output
        // keeps.
        assertEquals( 22, lines.length );
        for( int i = 0; i < 20; i++ )
        {
            // main formats its timestamps as two-digit date and time fields, unlike the raw form
            // above.
            assertTrue( lines[i + 2], lines[i + 2].matches( "\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d " + ( 39 + i ) ) );
        }
    }
}
