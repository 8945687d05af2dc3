/*
 * Appends text to a pair of log files whose combined size is kept near a limit: writing goes to
 * the base file until half the limit is estimated, then to an _ovrflw sibling, and when that fills
 * the base is dropped and the overflow file takes its place. The logger also serves as a state
 * writer, so composite state output and timestamped trace messages share one path,
 * logMessageInternal, which checks the size before every write. Sizes are estimated from character
 * counts and re-read from disk only when the active file changes. A limit of -1 disables both
 * switches, so the base file grows without bound.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsConstants;
import com.bradetec.sdf.IStateWriter;
import com.bradetec.sdf.ITracer;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger which supports log rollover with fixed length limit.  At any point
 * in time, log size consists of base file + *_ovrflw size; older messages are discarded.
 */
public final class RolloverLogger implements IDiagnosticsConstants, ITracer, IStateWriter
{
    /**
     * SimpleDateFormat holds mutable state, so each format call locks on this shared instance.
     */
    private static SimpleDateFormat SIMPLE_DATE_FORMAT;
    static
    {
        SIMPLE_DATE_FORMAT = new SimpleDateFormat();
        SIMPLE_DATE_FORMAT.applyPattern( "yy/MM/dd HH:mm:ss" );
    }

    private static Class[] EMPTY_CLASS_ARRAY = new Class[0];
    private static Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    

    /**
     * Demo: a 10000-character limit and 7000 timestamped lines, enough for one switch to the
     * overflow file and many rollovers.
     */
    public static void main( String[] args ) throws Exception
    {
        RolloverLogger logger = new RolloverLogger( "c:/sonic/test/trace.txt", 10000 );
        
        for( int i = 0; i < 7000; i ++ )
        {
            System.out.println( "print "+ i );
            
            Exception e1 = new Exception( "Cause " + i );
            new Exception( e1 );
            logger.trace( "xxxxxxxxx " + i, true );
        }
    }
    

    private static final String OVRFLW_STRING = "_ovrflw";
    
    private static final boolean ON_WINDOWS = File.separatorChar == '\\';
    
    /**
     * 2 on Windows, 1 on Unix
     */
    private static final int EOLN_LENGTH = ON_WINDOWS ? 2 : 1;
	
    private PrintWriter m_currentWriter;
	
    private String m_logPath;
    
    private String m_ovrflwLogPath;
    
    private File m_logFile;
    
    private File m_ovrflwLogFile;
    
    private File m_crntLogFile;
    
    /**
     * true if we're currently writing to _ovrflw file. 
     */
    private boolean m_crntOvrflw;
    
    /**
     * Estimated number of bytes in the base and _ovrflw files together.
     */
    private long m_totalLength;
    
    /**
     * Upper bound on the estimated combined size of both files, or -1 for no limit.
     */
    private long m_maxLength;
    

    /**
     * Picks up existing files: a lone overflow file is promoted to base, the estimate starts as
     * the sum of both files' lengths, and writing resumes in the overflow file if one exists,
     * otherwise in the base file, which FileWriter creates if missing.
     */
    RolloverLogger( String logPath, long maxLength ) throws IOException
    {
        m_maxLength = maxLength;
        
        m_logPath = logPath;
        m_ovrflwLogPath = getOvrflwName( logPath );

        m_logFile = new File( m_logPath );
        m_ovrflwLogFile = new File( m_ovrflwLogPath );
        
        // use ovrflow file as base trace file if base doesn't exist, ovrflw does:
        if( !m_logFile.exists() && m_ovrflwLogFile.exists() )
        {
            m_ovrflwLogFile.renameTo( m_logFile );
        }

        if( m_logFile.exists() )
        {
            m_totalLength = m_logFile.length();
        }
        
        if( m_ovrflwLogFile.exists() )
        {
            m_totalLength += m_ovrflwLogFile.length();
        }

        // After a successful rename above, the overflow file no longer exists, so writing resumes
        // in the base file.
        m_crntLogFile = m_ovrflwLogFile.exists() ? m_ovrflwLogFile : m_logFile;

        m_crntOvrflw = ( m_crntLogFile == m_ovrflwLogFile );
        
        openCurrent();
    }

    
	@Override
	public String getFilePath()
	{
		// Always the base file, even while writing goes to the overflow file.
		return m_logFile.getAbsolutePath();
	}
    
	
    /**
     * Used for formatted output from composite states.
     */
    @Override
    public void write( String message ) throws IOException
    {
        // Passing newline false still counts an end-of-line in the size estimate.
        logMessageInternal( message, false );
    }
        

    /**
     * Used for formatted output from composite states.
     */
    @Override
    public void writeln( String message ) throws IOException
    {
        logMessageInternal( message, true );
    }
        
    
    /**
     * Used to write delimiter.
     */
    @Override
    public void writeln() throws IOException
    {
        logMessageInternal( "", true );
    }
        
    
    @Override
    public void trace( String message, Throwable exception, boolean logTimestamp ) throws IOException
    {
        if( exception != null )
        {
            message = appendThrowableToMessage( message, exception );
        }

        logMessageInternal( createLogMessage( message, logTimestamp ), true );
    }


	@Override
	public void trace( String message, boolean logTimestamp ) throws IOException
	{
	   logMessageInternal( createLogMessage( message, logTimestamp ), true );
	}


    /**
     * Close the logger.
     */
    @Override
    public void close()
    {
        m_currentWriter.close();
    }
        

    static String formatTime( long time )
    {
        String s;
        
        synchronized( SIMPLE_DATE_FORMAT )
        {
            s = SIMPLE_DATE_FORMAT.format( new Date( time ) );
        }

        return s;
    }

    
    /**
     * Example with limit 10000 on Unix: in the base file, a 40-character message after 4970
     * estimated characters gives 4970 + 41 = 5011 > 5000 and switches to the overflow file first;
     * in the overflow file the same test runs against 10000 and triggers rollover. Because the
     * check precedes the write, the message always lands in the newly opened file.
     */
    private void logMessageInternal( String message, boolean newline ) throws IOException
    {
        // rollover if the message would make the log exceed its max
        if( m_crntOvrflw )
        {
            if( m_maxLength != -1 && m_totalLength + estimateBytes( message.length() ) > m_maxLength )
            {
                rollover();
            }
        }
        else
        {
            if( m_maxLength != -1 && m_totalLength + estimateBytes( message.length() ) > m_maxLength/2  )
            {
                startOverflow();
            }
        }

        if( newline )
        {
            m_currentWriter.println( message );
        }
        else
        {
            m_currentWriter.print( message );
        }
        
        // Counted after writing, so the next call's check includes this message.
        m_totalLength += estimateBytes( message.length() );
    }


    /**
     * For simplicity, expected message length to include EOLN characters.
     */
    private static int estimateBytes( int msgLength )
    {
        // E.g. a 20-character message counts as 21 on Unix and 22 on Windows; characters, not
        // encoded bytes, are counted.
        return msgLength + EOLN_LENGTH;
    }

    
    /**
     * Reached only in overflow mode: the base file is deleted, the full overflow file becomes the
     * new base, the estimate restarts from that file's real size, and a fresh overflow file is
     * opened; m_crntOvrflw stays true.
     */
    private void rollover() throws IOException
    {
        // Closing first flushes buffered output and releases the file so it can be renamed.
        m_currentWriter.close();
        
        m_logFile.delete();
        if( !m_ovrflwLogFile.renameTo( m_logFile ) )
        {
            throw new IOException( "Failed to rename '" + m_ovrflwLogPath + "' to '" + m_logPath + "'" );
        }
        
        m_totalLength = m_logFile.length();        
        m_crntLogFile = m_ovrflwLogFile;

        openCurrent();
    }


    /**
     * The estimate is reset to the base file's measured length, which after the close includes
     * everything flushed to it.
     */
    private void startOverflow() throws IOException
    {
        m_currentWriter.close();
        
        m_crntOvrflw = true;
        m_totalLength = m_logFile.length();        
        m_crntLogFile = m_ovrflwLogFile;

        openCurrent();
    }


    /**
     * Open the current file for appending.
     */
    private void openCurrent() throws IOException
    {
        // Appends rather than truncates, so a restart continues the existing file; autoflush makes
        // println flush each line, while print leaves text buffered.
        m_currentWriter = new PrintWriter( new BufferedWriter( new FileWriter( m_crntLogFile, true ) ), true );
    }


    /**
     * E.g. "trace.txt" becomes "trace_ovrflw.txt" and "trace" becomes "trace_ovrflw"; only the
     * last dot counts, so "a.b.log" becomes "a.b_ovrflw.log".
     */
    private static String getOvrflwName( String logName )
    {
        int postfixIndex = logName.lastIndexOf( "." );
        
        if( postfixIndex == -1 )
        {
            return logName + OVRFLW_STRING;
        }
        else
        {
            String name = logName.substring( 0, postfixIndex );
            return name + OVRFLW_STRING + logName.substring( postfixIndex );
        }
    }


    /**
     * With a timestamp the result reads "[yy/MM/dd HH:mm:ss] message"; the nested lock on the same
     * format object is reentrant.
     */
    private String createLogMessage( String message, boolean logTimestamp )
    {
        StringBuffer timestampedMessage = new StringBuffer();
        
        if( logTimestamp )
        {
            timestampedMessage.append( '[' );

            synchronized( SIMPLE_DATE_FORMAT )
            {
                timestampedMessage.append( formatTime( System.currentTimeMillis() ) );
            }

            timestampedMessage.append( "] " );
        }
        
        timestampedMessage.append( message );
        
        return timestampedMessage.toString();
    }


    /**
     * The stack text is gathered in memory, decoded with the platform default charset and joined
     * to the message after a line break.
     */
    private String appendThrowableToMessage( String message, Throwable exception )
    {
        StringBuffer buffer = new StringBuffer( message );
        
        buffer.append( NEWLINE );
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter( out, true );

        printStackTrace( exception, writer );
        
        byte[] data = out.toByteArray();
        
        buffer.append( new String( data ) );

        return buffer.toString();
    }


    private String printStackTrace( Throwable exception, String message )
    {
        StringBuffer buffer = new StringBuffer( message );
        
        buffer.append( NEWLINE );
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter( out, true );

        printStackTrace( exception, writer );
        
        byte[] data = out.toByteArray();
        
        try
        {
            out.close();
        }
        catch( IOException io )
        {
            // ignore
        }
        
        buffer.append( new String( data ) );

        return buffer.toString();
    }

    
    /**
     * After the standard trace, looks for a wrapped cause through reflective getters tried in the
     * order getTargetException, getTargetError, getLinkedException, getActualException; the first
     * non-null one is printed recursively under "Caused by..." and the search stops. A class
     * lacking a getter simply moves on to the next one.
     */
    private void printStackTrace( Throwable exception, PrintWriter writer )
    {
        exception.printStackTrace( writer );
        
        Class exceptionClass = exception.getClass();

        Throwable cause;
        
        try
        {
            Method getTargetExceptionMethod = exceptionClass.getMethod( "getTargetException", EMPTY_CLASS_ARRAY );
            
            cause = (Throwable)getTargetExceptionMethod.invoke( exception, EMPTY_OBJECT_ARRAY );
            
            if( cause != null )
            {
                writer.println( "Caused by..." );
                
                printStackTrace( cause, writer );
                return;
            }
        }
        catch( NoSuchMethodException nsme )
        {
            // ignore
        }
        catch( IllegalAccessException iae )
        {
            // ignore
        }
        catch( InvocationTargetException ite )
        {
            // ignore
        }
        
        // go deeper
        try
        {
            Method getTargetErrorMethod = exceptionClass.getMethod( "getTargetError", EMPTY_CLASS_ARRAY );
            
            cause = (Throwable)getTargetErrorMethod.invoke( exception, EMPTY_OBJECT_ARRAY );
            
            if( cause != null )
            {
                writer.println( "Caused by..." );
                
                printStackTrace( cause, writer );
                return;
            }
        }
        catch( NoSuchMethodException nsme )
        {
            // ignore
        }
        catch( IllegalAccessException iae )
        {
            // ignore
        }
        catch( InvocationTargetException ite )
        {
            // ignore
        }
        
        // go deeper
        try
        {
            Method getLinkedExceptionMethod = exceptionClass.getMethod( "getLinkedException", EMPTY_CLASS_ARRAY );
            
            cause = (Throwable)getLinkedExceptionMethod.invoke( exception, EMPTY_OBJECT_ARRAY );
            
            if( cause != null )
            {
                writer.println( "Caused by..." );
                
                printStackTrace( cause, writer );
                return;
            }
        }
        catch( NoSuchMethodException nsme )
        {
            // ignore
        }
        catch( IllegalAccessException iae )
        {
            // ignore
        }
        catch( InvocationTargetException ite )
        {
            // ignore
        }
        
        // go deeper
        if( exceptionClass.getName().indexOf( "MFProxyRuntimeException" ) != -1 ||
            exceptionClass.getName().indexOf( "MFProxyException" ) != -1 )
        {
            // ignore!
        }
        else
        {
	            // Reached only for classes whose names contain neither MFProxyRuntimeException nor
	            // MFProxyException.
	            try
	            {
	                Method getActualExceptionMethod = exceptionClass.getMethod( "getActualException", EMPTY_CLASS_ARRAY );
	                
	                cause = (Throwable)getActualExceptionMethod.invoke( exception, EMPTY_OBJECT_ARRAY );
	                
	                if( cause == null )
	                {
	                    return;
	                }
	                writer.println( "Caused by..." );
	                
	                printStackTrace( cause, writer );
	            }
	            catch( NoSuchMethodException nsme )
	            {
	                // ignore
	            }
	            catch( IllegalAccessException iae )
	            {
	                // ignore
	            }
	            catch( InvocationTargetException ite )
	            {
	                // ignore
	            }
        }
    }

}
