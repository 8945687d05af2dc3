/*
 * Base for a connection's receiving thread: the constructor builds the thread, start launches it,
 * and run hands control to the subclass's threadMain.
 */
package progress.message.zclient;

/**
 * A receiving thread of a connection.
 */
public abstract class Listener extends DebugObject implements Runnable
{
    private final Thread m_thread;

    protected final Connection m_connection;

    public Listener(String name, Connection con)
    {
        super(name);
        m_connection = con;
        m_thread = new Thread(this, name);
        // Daemon, so a listener left running never keeps the JVM from exiting.
        m_thread.setDaemon(true);
    }

    public void start()
    {
        m_thread.start();
    }

    public void setName(String name)
    {
        m_thread.setName(name);
    }

    public void run()
    {
        try
        {
            threadMain();
        }
        catch (Throwable t)
        {
            // Any failure ends the thread with a warning log instead of escaping.
            SessionConfig.logMessage(m_thread.getName() + " ended", t, SessionConfig.WARNING);
        }
    }

    public abstract void threadMain() throws Exception;
}
