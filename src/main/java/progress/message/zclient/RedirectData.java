package progress.message.zclient;

/**
 * The broker that a load-balancing answer sends the client to.
 */
public class RedirectData
{
    private final String m_newBrokerURL;

    public RedirectData(String newBrokerURL)
    {
        m_newBrokerURL = newBrokerURL;
    }

    public String getNewBrokerURL()
    {
        return m_newBrokerURL;
    }
}
