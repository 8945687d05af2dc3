package progress.message.zclient;

/**
 * Work that waits for the broker's answer under a tracking number.
 */
public class Job
{
    public static final int PENDING = Integer.MIN_VALUE;

    private int m_status = PENDING;

    public synchronized void setStatus(int status)
    {
        m_status = status;
        notifyAll();
    }

    /**
     * Waits up to timeout milliseconds for the status; PENDING when none came.
     */
    public synchronized int waitForStatus(long timeout) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeout;
        while (m_status == PENDING && System.currentTimeMillis() < end)
        {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return m_status;
    }
}
