package com.bradetec.sdf.impl;

import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IStateWriter;
import com.bradetec.sdf.ITracer;
import com.bradetec.sdf.WriterUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The context of one provider: names its files and opens its tracer and state writers.
 */
public class DiagnosticsContext implements IDiagnosticsContext
{
    private static final long TRACE_FILE_MAX_LENGTH = 10000000;

    private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat( "yyyyMMdd_HHmmss_SSS" );

    private String m_containerName;

    private String m_subsystemName;


    /**
     * containerName is null when no manager is set.
     */
    public DiagnosticsContext( String containerName, String subsystemName )
    {
        m_containerName = containerName;
        m_subsystemName = subsystemName;
    }


    /**
     * A new tracer on every call, so a closed one is never handed out again.
     */
    @Override
    public ITracer getTracer() throws IOException
    {
        return new RolloverLogger( m_subsystemName + ".trace", TRACE_FILE_MAX_LENGTH );
    }


    @Override
    public IStateWriter getStateWriter() throws IOException
    {
        return new RolloverLogger( generateFileNameBase( true ) + ".txt", -1 );
    }


    /**
     * Honours "output" (folder, created when missing) and "overwrite" (default true: fixed name,
     * the old file replaced; false: unique name).
     */
    @Override
    public IStateWriter getStateWriter( HashMap parameters ) throws IOException
    {
        Object overwrite = parameters.get( "overwrite" );
        boolean replace = overwrite == null || Boolean.parseBoolean( overwrite.toString() );
        Path filePath = Paths.get( generateFileNameBase( !replace ) + ".txt" );
        Object outputFolder = parameters.get( "output" );

        if( outputFolder != null )
        {
            filePath = Paths.get( outputFolder.toString() ).toAbsolutePath().resolve( filePath );
            WriterUtil.ensureParentFoldersExists( filePath );
        }

        // the logger appends, so the old file goes first
        if( replace )
        {
            Files.deleteIfExists( filePath );
        }

        return new RolloverLogger( filePath.toString(), -1 );
    }


    /**
     * Relative "<container>.<subsystem>" (container left out when null), plus a timestamp when
     * unique.
     */
    @Override
    public String generateFileNameBase( boolean unique )
    {
        String name = ( m_containerName == null ? "" : m_containerName + "." ) + m_subsystemName;

        if( unique )
        {
            // SimpleDateFormat is not thread safe and this instance is shared
            synchronized( FILE_DATE_FORMAT )
            {
                name += "." + FILE_DATE_FORMAT.format( new Date() );
            }
        }

        return name;
    }
}
