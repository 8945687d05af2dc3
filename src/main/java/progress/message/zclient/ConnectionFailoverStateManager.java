/*
 * Holds the broker's latest failover status. Each update swaps in a new snapshot built from the
 * handle, and the getter returns null until the first update arrives.
 */
package progress.message.zclient;

import progress.message.msg.FailoverStatusHandle;

/**
 * Keeps the failover status notifications of a connection's broker.
 */
public final class ConnectionFailoverStateManager
{
    private ConnectionFailoverStatus m_status = null;

    public synchronized void update(FailoverStatusHandle handle)
    {
        m_status = new ConnectionFailoverStatus(handle.getLocalState(), handle.getStandbyURLs());
    }

    public synchronized ConnectionFailoverStatus getConnectionFailoverStatus()
    {
        return m_status;
    }
}
