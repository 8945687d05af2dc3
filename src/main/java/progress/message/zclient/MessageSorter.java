package progress.message.zclient;

import java.util.LinkedList;

/**
 * The queue of received envelopes of one channel.
 */
public final class MessageSorter
{
    private final LinkedList m_queue = new LinkedList();
    private long m_queuedBytes = 0;

    public synchronized void dispatchRemoteEnv(Envelope env) throws InterruptedException
    {
        m_queue.add(env);
        m_queuedBytes += env.length();
        notifyAll();
    }

    /**
     * Takes the oldest envelope, waiting up to timeout milliseconds; null when none came.
     */
    public synchronized Envelope take(long timeout) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeout;
        while (m_queue.isEmpty() && System.currentTimeMillis() < end)
        {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        if (m_queue.isEmpty())
        {
            return null;
        }
        Envelope env = (Envelope)m_queue.removeFirst();
        m_queuedBytes -= env.length();
        notifyAll();
        return env;
    }

    public synchronized long getQueuedBytes()
    {
        return m_queuedBytes;
    }

    /**
     * Blocks while more than mark bytes are queued.
     */
    synchronized void waitWhileAbove(long mark) throws InterruptedException
    {
        while (m_queuedBytes > mark)
        {
            wait();
        }
    }
}
