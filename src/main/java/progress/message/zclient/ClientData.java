package progress.message.zclient;

/**
 * What the client tells a load-balancing broker about itself.
 */
public final class ClientData
{
    private final String m_clientPreferences;

    public ClientData(String clientPreferences)
    {
        m_clientPreferences = clientPreferences;
    }

    public String getClientPreferences()
    {
        return m_clientPreferences;
    }
}
