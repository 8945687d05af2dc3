/*
 * Base IOException of the security errors; Mgram wraps encryption failures in it.
 */
package progress.message.client;

import java.io.IOException;

public class ESecurityGeneralException extends IOException
{
    public ESecurityGeneralException(String s)
    {
        super(s);
    }
}
