package progress.message.zclient;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;

import broker.Broker;

/**
 * Starts broker stand-ins in this JVM and stops them after each test.
 */
public abstract class BrokerTestBase
{
    private final List<Broker> m_brokers = new ArrayList<Broker>();
    protected Broker m_broker;

    /**
     * Starts a stand-in with the given key=value settings.
     *
     * @return its URL
     */
    protected String startBroker(String... settings) throws Exception
    {
        Properties p = new Properties();
        for (String s : settings)
        {
            int eq = s.indexOf('=');
            p.setProperty(s.substring(0, eq), s.substring(eq + 1));
        }
        m_broker = new Broker(p);
        m_brokers.add(m_broker);
        return "tcp://localhost:" + m_broker.start();
    }

    protected static Connection connect(String url, String appid) throws Exception
    {
        Connection c = new Connection(url, "user1", "password1", appid);
        c.connect();
        return c;
    }

    @After
    public void stopBrokers()
    {
        for (Broker b : m_brokers)
        {
            b.stop();
        }
    }
}
