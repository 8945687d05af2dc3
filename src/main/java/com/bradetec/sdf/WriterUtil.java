package com.bradetec.sdf;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for the writing of common info (headers, footers and error messages)
 * to an writer
 */
public class WriterUtil {
    private static final String TEXT_DUMP_SEPARATOR = "========================================================================";
    private static final String TEXT_SECTION_SEPARATOR = "------------------------------------------------------------------------";
    private static final RuntimeMXBean s_runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    private static final OperatingSystemMXBean s_opsysMXBean = ManagementFactory.getOperatingSystemMXBean();
    private static DecimalFormat s_doubleFormat = new DecimalFormat("###0.00");
    private static Method getSystemLoadAverageMethod = null; // looked up reflectively, stays null if unavailable
    
    static {
        // Any Throwable is swallowed, so the class still loads without the method; the null then
        // skips the load line in the header.
        try {
            getSystemLoadAverageMethod = OperatingSystemMXBean.class.getMethod("getSystemLoadAverage");
        } catch (Throwable t) {
        }
    }

    public WriterUtil() {
    }
    /**
     * Writes a header to the writer
     * 
     * It is the responsibility of the caller to make sure the writer is opened prior to 
     * doing the write call. The writer is not closed by this method.
     * 
     * @param writer Output to use
     * @param instruction the instruction that triggered this output
     * @param additionalHeaders other parameters to add to the writer (only key/value pairs are allowed)
     * @throws IOException if the writer throws
     */
    public static void writeHeader( IStateWriter writer, String instruction, Map<String, String> additionalHeaders ) throws IOException {
        // Header order: separator, Instruction, environment properties, additional headers, blank
        // line, start time, section separator.
        writer.writeln(TEXT_DUMP_SEPARATOR + IDiagnosticsConstants.NEWLINE );
        
        // Write instruction first
        writeProperty( writer, "Instruction", instruction);

        // Now merge environment-property and additional and write all
        Map<String, String> headers = getEnvironmentProperties();
        if (additionalHeaders != null) {
            // A key that matches an environment property replaces its value but keeps its original
            // position, since LinkedHashMap retains insertion order on re-put.
            headers.putAll(additionalHeaders);
        }
        for (Map.Entry<String,String> envProp : headers.entrySet()) {
            writeProperty( writer, envProp.getKey(), envProp.getValue());
        }

        writer.writeln();
        writeProperty( writer, "Dump start time", new Date().toString());
        writer.writeln(IDiagnosticsConstants.NEWLINE + TEXT_SECTION_SEPARATOR + IDiagnosticsConstants.NEWLINE);
    }

    /**
     * Writes a footer to the writer
     * 
     * It is the responsibility of the caller to make sure the writer is opened prior to 
     * doing the write call. The writer is not closed by this method.
     * 
     * @param writer Output to use
     * @param additionalFooters other parameters to add to the writer (only key/value pairs are allowed)
     * @throws IOException if the writer throws
     */
    public static void writeFooter( IStateWriter writer, Map<String, String> additionalFooters ) throws IOException {
        // Mirrors the header: section separator, end time, then any additional footers in their
        // map's iteration order.
        writer.writeln(IDiagnosticsConstants.NEWLINE + TEXT_SECTION_SEPARATOR + IDiagnosticsConstants.NEWLINE);
        writeProperty( writer, "Dump end time", new Date().toString());
        if (additionalFooters != null) {
            for (Map.Entry<String,String> envProp : additionalFooters.entrySet()) {
                writeProperty( writer, envProp.getKey(), envProp.getValue());
            }
        }
        writer.writeln(IDiagnosticsConstants.NEWLINE);
    }


    /**
     * Writes a property to a writer
     */
    private static void writeProperty( IStateWriter writer, String name, String value) throws IOException {
        writer.writeln( name + ": " + value );
    }
    
    /**
     * Rebuild the given instruction from given components.
     * 
     * @param provider The diagnostics provider that should execute the requested operation
     * @param operation the name of the operation being executed
     * @param parameters the parameters to that operation
     * @return the instruction used to call this operation
     */
    public static String rebuildInstruction( IDiagnosticsProvider provider, String operation, Map<?,?> parameters ) {
        final StringBuilder sb = new StringBuilder();

        // Example: subsystem "broker", operation "dumpState", parameters {output=/tmp} gives
        // "broker dumpState output=/tmp". Parameters are written in the map's iteration order, and
        // the map must not be null.
        sb.append( provider.getSubsystemName() ).append(' ').append( operation );
        for( Map.Entry<?,?> param : parameters.entrySet() ) {
            sb.append(' ').append( param.getKey() ).append('=').append( param.getValue() );
        }
        
        return sb.toString();
    }

    /**
     * Return a set of properties/value pairs as a map
     * 
     * @return map with the settings as keys and their values as values
     */
    private static Map<String, String> getEnvironmentProperties() {
        // With no manager set the container is unknown (null), and its line is left out.
        String containerName = DiagnosticsManagerAccess.getManager() == null ? null : DiagnosticsManagerAccess.getManager().getContainerName();
        String hostname = "<unknown>"; 
        String opsys = "<unknown>"; 
        String jvmVersion = "<unknown>"; 
        String jvmStartTime = "<unknown>"; 
        String processorCount = "<unknown>"; 
        String systemLoad = null;

        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // Ignore exceptions
        }
        // A missing system property appears as "null" inside this text.
        jvmVersion = System.getProperty("java.vm.name") + " (" + System.getProperty("java.vendor") + ", " + System.getProperty("java.version") + ")";

        if (s_runtimeMXBean != null) {
            long startTime = s_runtimeMXBean.getStartTime();
            // A non-positive start time leaves "<unknown>".
            if (startTime > 0) {
                jvmStartTime = new Date(startTime).toString();
            }
        }
        if (s_opsysMXBean != null) {
            opsys = s_opsysMXBean.getName() + ", " + s_opsysMXBean.getVersion() + " (" + s_opsysMXBean.getArch() + ")";
            processorCount = Integer.toString(s_opsysMXBean.getAvailableProcessors());
            if (getSystemLoadAverageMethod != null) {
                try {
                    // A negative value means the platform cannot report load, and the line is then
                    // left out. Example: 0.5 is formatted as "0.50%".
                    double load = (Double) getSystemLoadAverageMethod.invoke(s_opsysMXBean);
                    if (load >= 0.0) {
                        systemLoad = s_doubleFormat.format(load) + "%"; 
                    }
                } catch (Exception e) {
                    System.err.println("Error getting value for system load:");
                    e.printStackTrace();
                }
            }
        }

        // Insertion order fixes the header line order. Container and load lines appear only when
        // known; the others fall back to "<unknown>".
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (containerName != null) {
            result.put("Container", containerName);
        }
        result.put("Host", hostname);
        result.put("Operating System", opsys);
        result.put("Java VM", jvmVersion);
        result.put("Started", jvmStartTime);
        result.put("Available Processors", processorCount);
        if (systemLoad != null) {
            result.put("Average load (over last minute)", systemLoad);
        }
        return result;
    }
    
    /**
     * Get an exception as a string
     * 
     * @param t the throwable to get a string from
     * @return the exception as a string
     */
    public static String getExceptionAsString(Throwable t) {
        StringWriter writer = new StringWriter();
        // Captures the full stack trace, including causes, as printed text.
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
    
    /**
     * Ensure own folders are created for output 
     *
     * @param path the path to a file, as such, if /tmp/a/b/c/d.e is the path of a file,
     * 
     *                   /tmp/a, /tmp/a/b, /tmp/a/b/c
     *                   
     * are going to be checked. If /tmp/a exists and tmp/a/b doesn't, then /tmp/a/b
     * is going to be created.
     * 
     * @throws IOException 
     */
    public static void ensureParentFoldersExists( Path path ) throws IOException {
        // The path must be absolute and have a parent, since getRoot() and getParent() return null
        // otherwise. For /tmp/a/b/c/d.e, each missing level of /tmp/a, /tmp/a/b, /tmp/a/b/c is
        // created in turn; the file itself is not.
        final Path parent = path.getParent();
        Iterator<Path> it = parent.iterator();
        Path base = path.getRoot();
        while( it.hasNext() ) {
            base = base.resolve( it.next() );
            if( ! Files.exists( base ) ) {
                Files.createDirectory( base );
            }
        }
    }

    /**
     * Set the access permissions on the a file
     * 
     * Only applied where the default file system supports POSIX attributes
     *
     * @param filePath     Path to the file
     * @param permissions  permissions in the form of rwxr-x---
     * @throws IOException 
     */
    public static void setFileAccessPermissions(Path filePath, String permissions) throws IOException {
        // The check uses the default file system, not the one filePath belongs to. Without POSIX
        // support the call does nothing.
        Set<String> availableFileAttributeViews = FileSystems.getDefault().supportedFileAttributeViews();
        if (availableFileAttributeViews.contains("posix")) {
            // Needs exactly nine characters of r, w, x or - in their fixed positions, otherwise
            // IllegalArgumentException. Example: "rw-r--r--" gives the owner read and write, and
            // group and others read only.
            Set<PosixFilePermission> permissionSet = PosixFilePermissions.fromString(permissions);
            Files.setPosixFilePermissions(filePath, permissionSet);
        }
    }

}
