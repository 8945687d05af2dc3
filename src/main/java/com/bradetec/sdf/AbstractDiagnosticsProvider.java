package com.bradetec.sdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class implements part of the IDiagnosticsProvider interface. The actual (sub)container specific
 * component would derive from this class.
 */
public abstract class AbstractDiagnosticsProvider implements IDiagnosticsProvider, IDiagnosticsConstants {

    // common trace levels
    public static final String NON_TRACE_LEVEL = "no_trace";
    public static final String BASIC_TRACE_LEVEL = "basic_trace";
    public static final String VERBOSE_TRACE_LEVEL = "verbose_trace";

    // common output parameters
    public static final String OP_PARAM_OVERWRITE = "overwrite";
    public static final String OP_PARAM_OUTPUT_LOCATION = "output";
    public static final String OP_PARAM_FILE_ACCESS = "output_access";

    public static String OP_PARAM_OVERWRITE_DESCRIPTION = new StringBuilder()
        .append("Optional, Values: ")
            .append("true").append(" | ").append("false")
        .append("\n\tEstablishes if the dump file should be overwritten or not.")
        .append("\n\texample: overwrite=true")
        .toString();

    public static String OP_PARAM_OUTPUT_LOCATION_DESCRIPTION = new StringBuilder()
        .append("Optional, home folder for the output files, it should have write access")
        .append("\n\tchild folders will be created if necessary, default to")
        .append("\n\tcontainer's home folder")
        .append("\n\texample: output=/home/user/dumps ")
        .toString();

    public static String OP_PARAM_FILE_ACCESS_DESCRIPTION = new StringBuilder()
        .append("Optional, specify the dump file access permissions in the form")
        .append("\n\tof 9 characters within 3 groups of 3 chars each for user-group-all")
        .append("\n\taccess being 'r' read, 'w' write and 'x' execute, if no particular")
        .append("\n\tpermission need to be set then use the character '-'")
        .append("\n\texample: output_access=rw-r--r-- to set read to everyone and write")
        .append("\n\tonly to the owner.\n\t")
        .toString();
    // descriptions of the operations
    
    private static String[] OPERATIONS;
    
    private static String TRACE_LEVEL_PARAM_DESCRIPTION = new StringBuilder()
            .append("Values: ")
                                            .append( NON_TRACE_LEVEL).append(" | ")
                                            .append( BASIC_TRACE_LEVEL).append(" | ")
                                            .append( VERBOSE_TRACE_LEVEL)
                                    .toString();

    private static HashMap UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR = new HashMap();
    private static HashMap DUMP_STATE_PARAM_DESCIPTOR = new HashMap();
    private static HashMap DESCRIBE_PARAM_DESCIPTOR = new HashMap();
    private static HashMap LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR = new HashMap();
    private static HashMap PARAM_DESCRIPTOR = new HashMap();

    // state
    protected String m_traceLevel;
    protected String m_stateDescription;

    // internals
    protected String m_subsystemName;
    protected String m_subsystemID;
    protected IDiagnosticsContext m_diagnosticsContext;
    protected ITracer m_tracer;

    static {
        // Field initializers run in textual order before this block, so the description string and
        // all maps already exist here. Each PARAM_DESCRIPTOR key is an operation name. Only
        // updateTraceLevel gets a parameter entry; the other three maps stay empty.
        UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("stringTraceLevel", TRACE_LEVEL_PARAM_DESCRIPTION);
        PARAM_DESCRIPTOR.put("dumpState", DUMP_STATE_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("updateTraceLevel", UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR);
        PARAM_DESCRIPTOR.put("listDiagnosticsInstances", LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR);
        // Must run after every put above, since OPERATIONS is a snapshot of the keys at this
        // point. An operation added to PARAM_DESCRIPTOR later would not be listed.
        OPERATIONS = toOpnameArray(PARAM_DESCRIPTOR);
    }
    
    /**
     * Starts with tracing off and no context or tracer. m_subsystemID stays null unless a subclass
     * assigns it.
     */
    public AbstractDiagnosticsProvider(String subsystemName) {
        m_subsystemName = subsystemName;
        m_traceLevel = NON_TRACE_LEVEL;
        m_diagnosticsContext = null;
        m_tracer = null;
        m_stateDescription = "initialState";
        m_subsystemID = null;
    }

    /**
     * Register your component with the DiagnosticManager.
     *
     * @return the context in which the component can interact with the outside world
     */
    public IDiagnosticsContext register() {
        // get a reference to the DiagnosticsManager manager
        IDiagnosticsManager manager = DiagnosticsManagerAccess.getManager();
        // Both branches store the context in m_diagnosticsContext. updateTraceLevel and
        // appendStateDump read that field, not the returned value.
        if (manager == null) {
            return m_diagnosticsContext = DiagnosticsManagerAccess.createContext(this);
        } else {
            m_diagnosticsContext = manager.register(this);
            return m_diagnosticsContext;
        }
    }

    /**
     * PUBLIC interface methods: callback for the framework
     */
    public void updateTraceLevel(String doiID, HashMap parameters, StringBuffer buffer) {
        // A missing "stringTraceLevel" returns before the level is stored, leaving the level
        // and the tracer as they are.
        String traceLevel = (String)parameters.get("stringTraceLevel");
        if (traceLevel == null ) {
            return;
        }
        m_traceLevel = traceLevel;
        if (m_traceLevel.equalsIgnoreCase(NON_TRACE_LEVEL)) {
            // The match is case-insensitive, so "NO_TRACE" also stops tracing. The tracer is
            // closed and dropped, so a later level change asks the context for a new one.
            if (m_tracer != null) {
                m_tracer.close();
                m_tracer = null;
            }
        } else {
            // Any value other than no_trace starts tracing, including strings that are not one of
            // the three levels.
            try {
                // The tracer is fetched from the context when there is none, then reused. Any failure,
                // including a missing context, goes into the buffer instead of propagating.
                if (m_tracer == null) {
                    m_tracer = m_diagnosticsContext.getTracer();
                }

                buffer.append("Tracer file for '").append(m_subsystemName).append("' is '").append(m_tracer.getFilePath()).append("'");
                m_tracer.trace("Start tracing with tracing level '" + m_traceLevel + "'", true);
            } catch (Exception e) {
                e.printStackTrace();
                buffer.append(e.toString());
            }
        }
    }

    public void showTraceLevel(String doiID, HashMap parameters, StringBuffer buffer) {
           buffer.append("Trace level is: " + m_traceLevel);
    }

    /**
     * Dump layout is header, then m_stateDescription, then footer. On any exception the error and
     * stack trace go into the buffer and nothing is thrown.
     */
    public void appendStateDump(String doiID, HashMap parameters, StringBuffer buffer) {
        IStateWriter writer = null;

        try {
            // first get a state writer
            writer = m_diagnosticsContext.getStateWriter();

            // produce the instruction used for this dump
            String instruction = WriterUtil.rebuildInstruction(this, "dumpState", parameters);

            // write the initial info
            WriterUtil.writeHeader(writer, instruction, null);

            // produce the actual dump results (as defined by the current state description)
            writer.write(m_stateDescription);

            // And write the closing stuff
            WriterUtil.writeFooter(writer, null);
        } catch (Exception e) {
            buffer.append(m_subsystemName).append(" failed to write state dump:");
            buffer.append(NEWLINE).append(WriterUtil.getExceptionAsString(e));
            return;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

        buffer.append("State written to file ").append(writer.getFilePath());
        writer.close();
    }

    /**
     * Default implementation. Needs to be overridden to actually perform some testing.
     */
    public void test(HashMap parameters, StringBuffer buffer) {
        buffer.append(getClass().getName()).append(" does not implement test()");
    }

    /**
     * PUBLIC interface methods of IDiagnosticsProvider
     */
    public String getSubsystemName() {
        return m_subsystemName;
    }

    public String getSubsystemID() {
        return m_subsystemID;
    }

    /**
     * Default implementation. Descendants should override this method
     */
    public String describe() {
        return "Replace this with a text decription of the subsystem";
    }

    public String[] getTags() {
        return null;
    }

    /**
     * Default implementation.  Descendants should override this method
     */
    public String[] getOperations() {
        // Returns the same static array to every caller and every instance.
        return OPERATIONS;
    }

    public String[] getDOInstances() {
        return null;
    }

    /**
     * Returns null for a name that is not an operation key, and an empty map for operations
     * without parameters.
     */
    public HashMap describeParameters(String operationName) {
    	return (HashMap) PARAM_DESCRIPTOR.get(operationName);
    }

    public void executeOperation(String doiID, String operation, HashMap parameters, StringBuffer buffer) {
        // Default implementation. Descendants should override this method in subclasses
        buffer.append(getClass().getName()).append(" does not implement '").append(operation).append("'");
    }
    
    /**
     * Array order follows HashMap iteration, not insertion order; an empty map gives an empty
     * array. A key that is not a String makes toArray throw ArrayStoreException.
     */
    public static String[] toOpnameArray(HashMap paramDescriptor) {
        ArrayList list = new ArrayList();
        Iterator iter = paramDescriptor.keySet().iterator();
        while (iter.hasNext()) {
            list.add(iter.next());
        }
        String[] result = new String[list.size()];
        list.toArray(result);
        return result;
    }
}
