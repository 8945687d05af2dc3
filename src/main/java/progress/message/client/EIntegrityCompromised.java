/*
 * Thrown by Mgram.read when a secure body's digest does not match.
 */
package progress.message.client;

public class EIntegrityCompromised extends ESecurityGeneralException
{
    public EIntegrityCompromised(String s)
    {
        super(s);
    }
}
