import java.io.IOException;
import java.nio.charset.StandardCharsets;

import progress.message.msg.IMgram;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;

/**
 * Connects to a broker, prints what it is and the messages it delivers, then disconnects.
 * Args: brokerURL (tcp://host:port) user password [appid]
 */
public class ClientExample
{
    public static void main(String[] args) throws Exception
    {
        Connection connection = new Connection(args[0], args[1], args[2], args.length > 3 ? args[3] : "");
        // a broker without a redirect answers that the client stays
        connection.setLoadBalancingEnabled(true);
        try
        {
            connection.connect();
        }
        catch (IOException e)
        {
            System.out.println("connect failed with code " + connection.getErrorCode());
            return;
        }
        System.out.println("connected to " + connection.getBrokerURL());
        System.out.println("broker: " + connection.getPartnerProductVersion());
        System.out.println("socket id: " + connection.getSocketId());

        // stop once no message came for 3 seconds
        for (Envelope e; (e = connection.getMsgSorter().take(3000)) != null; )
        {
            IMgram m = e.getMgram();
            System.out.println(m.getSubject() + ": " + new String(m.getRawBody(), StandardCharsets.UTF_8));
        }
        connection.disconnect();
    }
}
