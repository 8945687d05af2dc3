/*
 * Security IOException for authentication failure; EInauthenticBroker extends it.
 */
package progress.message.client;

public class EInauthenticClient extends ESecurityGeneralException
{
    public EInauthenticClient(String s)
    {
        super(s);
    }
}
