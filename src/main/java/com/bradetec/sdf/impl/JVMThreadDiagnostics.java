/*
 * Exposes a JVM thread dump as a diagnostics operation under the name "jvm.threads", writing the
 * dump through a state writer obtained from the diagnostics context. Static tables map each
 * operation name, "dumpState" and "describe", to its parameter descriptions, and the operation
 * list is derived from those tables once at class load. appendStateDump opens a writer, writes a
 * header, the thread dump and a footer, optionally changes file permissions, and reports the path
 * or the error into the caller's buffer; setContext must have been called first so the inherited
 * context field is set.
 */
package com.bradetec.sdf.impl;

import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IStateWriter;
import com.bradetec.sdf.WriterUtil;
import com.bradetec.sdf.threads.ThreadDumpHandler;

import java.nio.file.Paths;
import java.util.HashMap;

/**
 * JVM threads dump diagnostics plugin.
 */
public class JVMThreadDiagnostics extends AbstractDiagnosticsProvider
{
    private static String[] OPERATIONS;
    
    /**
     * Parameter name to description for dumpState; the defaults it mentions are descriptive text
     * only.
     */
    private static HashMap DUMP_STATE_PARAM_DESCIPTOR = new HashMap();

    private static HashMap DESCRIBE_PARAM_DESCIPTOR = new HashMap();
    
    /**
     * Operation name to its parameter map; describe takes no parameters, so its map is empty.
     */
    private static HashMap PARAM_DESCRIPTOR = new HashMap();
    
    static
    {
        DUMP_STATE_PARAM_DESCIPTOR.put( "overwrite",     OP_PARAM_OVERWRITE_DESCRIPTION + " Default to true" );
        DUMP_STATE_PARAM_DESCIPTOR.put( "output",        OP_PARAM_OUTPUT_LOCATION_DESCRIPTION );
        DUMP_STATE_PARAM_DESCIPTOR.put( "output_access", OP_PARAM_FILE_ACCESS_DESCRIPTION + " Default to 'rw-r--r--'" );
        
        PARAM_DESCRIPTOR.put( "dumpState", DUMP_STATE_PARAM_DESCIPTOR );
        PARAM_DESCRIPTOR.put( "describe", DESCRIBE_PARAM_DESCIPTOR );
        
        OPERATIONS = AbstractDiagnosticsProvider.toOpnameArray( PARAM_DESCRIPTOR );
    }
    
    
    JVMThreadDiagnostics()
    {
        super( "jvm.threads" );
    }

    
    void setContext( IDiagnosticsContext diagContext )
    {
        m_diagnosticsContext = diagContext;
    }

    
    @Override
    public String describe()
    {
        String desc = "Generates a JVM thread dump.";
                
        // Adds the hint only when ThreadDumpHandler reports lock information as unavailable.
        if( !ThreadDumpHandler.isLockInfoSupported() )
        {
            desc += "  Use a 1.6 JVM to get full lock information in the thread dump.";
        }
        
        return desc;
    }    


    /**
     * Write out the JVM thread dump.
     */
    @Override
    public void appendStateDump( String doiIDNotUsed, HashMap parameters, StringBuffer buffer )
    {
        // parameters must be non-null; an empty map selects the context's default writer,
        // otherwise the parameters such as output, overwrite and output_access decide the file.
        IStateWriter writer = null;
        
        try
        {
            if( parameters.isEmpty() )
            {
                writer = m_diagnosticsContext.getStateWriter();
            }
            else
            {
                writer = m_diagnosticsContext.getStateWriter( parameters );
            }
        }
        catch( Exception e )
        {
            buffer.append( "jvm.threads" ).append( " failed to use state file:" );
            buffer.append( NEWLINE ).append( WriterUtil.getExceptionAsString( e ) );
            
            if( writer != null )
            {
                writer.close();
            }
            
            return;
        }
        
        try
        {
            // The header records an instruction rebuilt from this provider, the operation name and
            // the given parameters.
            String instruction = WriterUtil.rebuildInstruction( this, "dumpState", parameters );
            
            WriterUtil.writeHeader( writer, instruction, null );
            
            ThreadDumpHandler.writeThreadDump( writer );
            
            WriterUtil.writeFooter( writer, null );
            
            // Read before the finally block closes the writer.
            String filePath = writer.getFilePath();
            
            if( parameters.containsKey( "output_access" ) )
            {
                // toString because the raw HashMap holds Objects; permissions go to the file the
                // writer reports, after the footer is written.
                String permissions = parameters.get( "output_access" ).toString();
                WriterUtil.setFileAccessPermissions( Paths.get( filePath ), permissions );
            }
            
            buffer.append( "The thread dump is written to file " ).append( filePath );
        }
        catch( Throwable anyThrowable )
        {
            buffer.append( "jvm.threads" ).append( " failed to generate a thread dump:" );
            buffer.append( NEWLINE ).append( WriterUtil.getExceptionAsString( anyThrowable ) );
        }
        finally
        {
            // Runs on success and on failure, so the state file opened above is closed in either
            // case.
            if( writer != null )
            {
                writer.close();
            }
        }
    }

    
    @Override
    public HashMap describeParameters( String operationName )
    {
        // Returns null for an operation name not in the table.
        return (HashMap)PARAM_DESCRIPTOR.get( operationName );
    }


    /**
     * Implementation of the interface method (no dynamic trace level control here).
     */
    @Override
    public void updateTraceLevel( String doiID, HashMap parameters, StringBuffer buffer )
    {
        // no-op
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getOperations()
    {
        return OPERATIONS;
    }
}
