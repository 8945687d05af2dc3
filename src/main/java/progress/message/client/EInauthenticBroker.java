/*
 * Subclass of EInauthenticClient, so handlers for that class also catch this one.
 */
package progress.message.client;

public class EInauthenticBroker extends EInauthenticClient
{
    public EInauthenticBroker(String s)
    {
        super(s);
    }
}
