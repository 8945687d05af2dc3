/*
 * I/O exception signalling a malformed mgram, carrying only a text message.
 */
package progress.message.zclient;

import java.io.IOException;

public class EMgramFormatError extends IOException
{
    public EMgramFormatError(String s)
    {
        super(s);
    }
}
