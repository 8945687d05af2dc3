/*
 * Hands out a fixed set of caller-supplied objects in round-robin order, stamping each slot with
 * the time it was handed out, and later prints the most recent uses oldest first. getHistoryItem
 * and appendHistory are both synchronized on the tracker and share the slot array, the next-slot
 * pointer and a running count of hand-outs; the count tells appendHistory whether the ring has
 * wrapped. Callers fill in the returned object themselves, so what gets printed is each object's
 * toString at print time, not at hand-out time.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IDiagnosticsHistoryTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A circular buffer of history items.
 */
public final class DiagnosticsHistoryTracker
    implements IDiagnosticsHistoryTracker, IDiagnosticsConstants
{
    /**
     * Shared by every tracker; SimpleDateFormat keeps mutable state, so formatTime locks on it.
     */
    private static SimpleDateFormat SIMPLE_DATE_FORMAT;
    static
    {
        SIMPLE_DATE_FORMAT = new SimpleDateFormat();
        SIMPLE_DATE_FORMAT.applyPattern( "yy/MM/dd HH:mm:ss" );
    }
    
    private HistoryItem[] m_history;
    private int m_currentPointer;
    private String m_label;

    /**
     * Having this counter instead of boolean wraparound flag is 1 more investment into 
     * stability of appendHistory().  
     */
    private long m_itemCounter;
        
    /**
     * One ring slot: the object lent out from it plus the millisecond time of its last hand-out, 0
     * until first used.
     */
    private class HistoryItem
    {
        private Object m_providerObject;
        private long m_timestamp;
        
        HistoryItem( Object providerObject )
        {
            m_providerObject = providerObject;
        }
        
        Object getProviderObject()
        {
            return m_providerObject;
        }
        
        long getTimestamp()
        {
            return m_timestamp;
        }
        
        void setTimestamp()
        {
            m_timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Demo: 20 slots and 59 hand-outs numbered 0..58, so the printout shows the last 20 values, 39
     * through 58.
     */
    public static void main( String[] args ) throws Exception
    {
        TestItem[] items = new TestItem[ 20 ];
        for( int i = 0; i < 20; i ++ )
        {
            items[i] = new TestItem();
        }
        
        DiagnosticsHistoryTracker tracker = new DiagnosticsHistoryTracker( "My Tracker", items );
        for( int i = 0; i < 59; i ++ )
        {
            TestItem item = (TestItem)tracker.getHistoryItem();
            item.m_value = new Integer( i ).toString();
        }
        
        StringBuffer buffer = new StringBuffer();
        tracker.appendHistory( buffer, true );
        System.out.println( buffer );
    }
    
    static class TestItem
    {
        String m_value;
        
        @Override
        public String toString()
        {
            return m_value;
        }
    }
    
    /**
     * Needs at least one object; with an empty array the first getHistoryItem indexes slot 0 of a
     * zero-length array and throws. The objects are stored by reference.
     */
    DiagnosticsHistoryTracker( String label, Object[] providerObjects )
    {
        m_label = label;
        m_itemCounter = 0;
        m_currentPointer = 0;
        int numItems = providerObjects.length;
        m_history = new HistoryItem[ numItems ];
        for( int i = 0; i < numItems; i ++ )
        {
            m_history[i] = new HistoryItem( providerObjects[i] );
        }
    }
    
    @Override
    public synchronized Object getHistoryItem()
    {
        // Returns the stored object itself, so whatever the caller writes into it is what
        // appendHistory later prints.
        Object providerObject = m_history[m_currentPointer].getProviderObject();
        m_history[m_currentPointer].setTimestamp();
        // Wraps to 0 after the last slot, e.g. with 20 slots the pointer goes 18, 19, 0.
        m_currentPointer = (m_currentPointer+1)%m_history.length;
        m_itemCounter++;
        
        return providerObject;
    }
    
    @Override
    public synchronized void appendHistory( StringBuffer buffer )
    {
        appendHistory( buffer, true );
    }
    
    /**
     * doFormatTime chooses between the yy/MM/dd HH:mm:ss form and the raw millisecond count
     * followed by "UTC".
     */
    public synchronized void appendHistory( StringBuffer buffer, boolean doFormatTime )
    {
        buffer.append( NEWLINE + m_label );
        
        if( m_itemCounter == 0 )
        {
            buffer.append( " *** No items ***" + NEWLINE );
            return;
        }

        buffer.append( NEWLINE );
        int crntItem;
        int numItems;
        
        /**
         * If history's counter is <= the history length, the latter wasn't completely filled
         * yet, and the current pointer may point to the next empty slot.
         */
        if( m_itemCounter <= m_history.length )
        {
            crntItem = 0;
            numItems = (int)m_itemCounter;
        }
        else
        {
            // Wrapped case, e.g. 20 slots after 59 hand-outs: the pointer is 59 % 20 = 19, slot 19
            // holds item 39, and walking 20 slots from there yields 39 through 58.
            crntItem = m_currentPointer;
            numItems = m_history.length;
        }
        
        for(int i = 0; i < numItems; i++ )
        {
            long time = m_history[ crntItem ].getTimestamp();
            
            String timeString = ( doFormatTime
                                  ? formatTime(time) + " "
                                  : time + "UTC " );
            
            buffer.append( timeString + m_history[ crntItem ].getProviderObject() + NEWLINE );
            
            crntItem = (crntItem+1)%m_history.length;
        }
    }
    
    private static String formatTime( long timestamp )
    {
        String s;
        synchronized( SIMPLE_DATE_FORMAT )
        {
            s = SIMPLE_DATE_FORMAT.format( new Date( timestamp ) );
        }

        return s;
    }
    
	/**
	 * Writes one "key value" line per entry in the map's iteration order, then a dashed separator;
	 * it neither reads nor locks the tracker's history.
	 */
	public void appendMap(HashMap map, StringBuffer buffer)
	{
		Iterator it = map.keySet().iterator();

		while (it.hasNext())
		{
			Object key = it.next();
			Object value = map.get(key);
			
			buffer.append(key).append(" ").append(value).append(NEWLINE);
		}
		
		buffer.append("------------------------------------------" + NEWLINE);
	}    
}
