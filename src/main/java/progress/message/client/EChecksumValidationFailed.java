/*
 * Checked IOException for a checksum that failed validation, carrying a message.
 */
package progress.message.client;

import java.io.IOException;

public class EChecksumValidationFailed extends IOException
{
    public EChecksumValidationFailed(String s)
    {
        super(s);
    }
}
