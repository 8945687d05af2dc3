package com.bradetec.sdf.threads;

import com.bradetec.sdf.IStateWriter;

import java.io.IOException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Writes a dump of all live threads of this JVM.
 */
public class ThreadDumpHandler
{
    private static final ThreadMXBean s_threadMXBean = ManagementFactory.getThreadMXBean();


    /**
     * Tells if the JVM reports locked monitors and synchronizers.
     */
    public static boolean isLockInfoSupported()
    {
        return s_threadMXBean.isObjectMonitorUsageSupported() && s_threadMXBean.isSynchronizerUsageSupported();
    }


    /**
     * Per thread: name, id and state (with the lock it waits on), its stack with the monitors
     * locked at each frame, then its locked synchronizers.
     */
    public static void writeThreadDump( IStateWriter writer ) throws IOException
    {
        boolean lockInfo = isLockInfoSupported();

        for( ThreadInfo info : s_threadMXBean.dumpAllThreads( lockInfo, lockInfo ) )
        {
            writer.writeln( "\"" + info.getThreadName() + "\" Id=" + info.getThreadId() + " " + info.getThreadState()
                            + ( info.getLockName() == null ? "" : " on " + info.getLockName() )
                            + ( info.getLockOwnerName() == null ? "" : " owned by \"" + info.getLockOwnerName() + "\"" ) );

            StackTraceElement[] stack = info.getStackTrace();
            for( int i = 0; i < stack.length; i++ )
            {
                writer.writeln( "\tat " + stack[i] );

                for( MonitorInfo monitor : info.getLockedMonitors() )
                {
                    if( monitor.getLockedStackDepth() == i )
                    {
                        writer.writeln( "\t- locked " + monitor );
                    }
                }
            }

            for( LockInfo synchronizer : info.getLockedSynchronizers() )
            {
                writer.writeln( "\t- locked synchronizer " + synchronizer );
            }

            writer.writeln();
        }
    }
}
