package progress.message.zclient;

/**
 * The broker that a standby broker's failover status sends the client to.
 */
public class FailoverRedirectData extends RedirectData
{
    public FailoverRedirectData(String newBrokerURL)
    {
        super(newBrokerURL);
    }
}
