package progress.message.zclient;

import java.io.PrintWriter;
import java.io.StringWriter;

import progress.message.util.DebugFormatter;
import progress.message.util.DebugState;

/**
 * All debug() messages delegate logging to the SessionConfig class.
 */
public class DebugObject {
	protected boolean DEBUG = false;

	protected boolean CALLBACK = false;

	protected boolean DEBUG_UNEXPECTED = false;
        
	// not final or private so that subclasses can reference it
	protected String m_name;

	/**
	 * Stays 0 unless GLOBAL_DEBUG_ON was set when the name was assigned; while it is 0,
	 * debug(String) logs nothing.
	 */
	public int debugFlags = 0;

	private IDebugCallback m_callbackClass = null;

	private static final DebugFormatter FORMATTER = DebugFormatter.MULTI_THREAD;

	public DebugObject(String name) {
		m_name = name;

		if (DebugState.GLOBAL_DEBUG_ON)
			setFlags();
	}

	protected DebugObject() {
	}

	public final void debug(boolean d) {
		// Only changes what getDebug returns; debug(String) is gated by debugFlags.
		DEBUG = d;
	}

	/**
	 * Writes a debug message with a timestamp if any debug flags are set.
	 * @param s String to be written out
	 */
	public final void debug(String s)
	{
            debug(s,true);
        }
        
        /**
	 * Writes a debug message if any debug flags are set.
	 * @param s String to be written out
         * @param addTS should timestamp be added
	 */
	public final void debug(String s, boolean addTS)
	{
		if (debugFlags > 0) {
                    String debugMessagePrefix = getDebugMessagePrefix();
                    if ((debugMessagePrefix != null) && !debugMessagePrefix.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(debugMessagePrefix);
                        sb.append(s);
                        s = sb.toString();
                    }
			SessionConfig.logln(FORMATTER.format(m_name, s,addTS));

		}
	}

	public final void debug(String msg, Throwable th) {
            debug(msg,th,true);            
        }
        
        public final void debug(String msg, Throwable th,boolean addTS) {

		StringBuilder sb = new StringBuilder();
        // With both arguments null, an empty message is still logged when flags are set.
        if ( msg != null ) sb.append( msg ).append( "\n" );
        if ( th != null ) sb.append( getStackTrace( th ) );
		
		debug(sb.toString(),addTS);
	}
	
	
	protected static final String getStackTrace(Throwable th) {
		if (th == null) return "";

		StringWriter sw = null;
		PrintWriter pw = null;

		try {
			sw = new StringWriter();
			pw = new PrintWriter(sw);
			
			th.printStackTrace(pw);
			
		} catch (Exception ignore) {
			// not likely, but we must always succeed on these calls
			return th.toString() + "\n  -- unable to display Exception stack due to [" + ignore + "]"; 
		} finally {  
			try { if (sw != null) sw.close(); } catch (Exception ignore) {}
			try { if (pw != null) pw.close(); } catch (Exception ignore) {}
		}

		// StringWriter.close has no effect, so the trace is still readable after the finally
		// block.
		return sw.toString();
	}
	

	protected void callback(String text, int method, Object params) {
		if (m_callbackClass != null)
			m_callbackClass.callback(text, method, params);
		else
			debug(text);
	}

	/**
	 * class-level debugging support ... shared and managed by the Class
	 *  -
	 * class_debug("SReaderThread", "message text");
	 */
	public final static void class_debug(String class_name, String s) {
		// 128 is the same 0x80 bit that setFlags maps to DEBUG.
		class_debug(class_name, 128, s);
	}

	/**
	 * class-level debugging support ... shared and managed by the Class
	 *  -
	 * class_debug("SReaderThread", DebugState.DBGVERB, "message text");
	 */
	public final static void class_debug(String class_name, int debugItems,
			String s) {
		if (DebugState.GLOBAL_DEBUG_ON) {
			if ((DebugState.getDiagnosticFlags(class_name) & debugItems) > 0)
				SessionConfig.logln(FORMATTER.format(class_name, s));
		}
	}

	public String toString() {
		if (m_name == null)
			return "";

		return m_name;
	}

	/**
	 * use of this method is not thread safe
	 */
	public final void debugName(String name) {
		m_name = name;

		if (DebugState.GLOBAL_DEBUG_ON)
			setFlags();
	}

	public final boolean checkDebugFlags(int debugItems) {
		return ((debugFlags & debugItems) > 0);
	}

	public final boolean getDebug() {
		return DEBUG;
	}

	/**
	 * use of this method is not thread safe
	 */
	private final void setFlags() {
		// Reset even for a null name, but debugFlags keeps its earlier value in that case.
		DEBUG = false;
		if (m_name != null) {
			debugFlags = DebugState.getDiagnosticFlags(m_name);
			DEBUG = (debugFlags & 0x80) > 0;

			CALLBACK = (debugFlags & 0x400) > 0;
			DEBUG_UNEXPECTED = (debugFlags & 0x2000) > 0;

			try {
				if (CALLBACK) {
					String name;
					// Lookup order: the DebugState callback first, then the system property named
					// after the first token of the name.
					String className = DebugState.getCallback(m_name);
					if (className != null) {
						m_callbackClass = (IDebugCallback) Class.forName(
								className).newInstance();
					} else {
						name = DebugState.getFirstToken(m_name);
						try {
							// try <classname>.debugClassName to specify callback class
							className = (String) System.getProperties().get(
									(name + ".debugClassName"));
							if (className != null)
								m_callbackClass = (IDebugCallback) Class
										.forName(className).newInstance();
						} catch (java.lang.SecurityException e) { /*ok*/
						}
					}
				}
			} catch (Exception e) {
				// A missing class or a failed cast only prints; the other flags stay set.
				System.err.println(e.getMessage());
			}
		}
	}
    
    protected String getDebugMessagePrefix() {
        return null;
    }
}
