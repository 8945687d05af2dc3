/*
 * Checked IOException for an mgram that is not supported, carrying a message.
 */
package progress.message.client;

import java.io.IOException;

public class EUnsupportedMgramException extends IOException
{
    public EUnsupportedMgramException(String s)
    {
        super(s);
    }
}
