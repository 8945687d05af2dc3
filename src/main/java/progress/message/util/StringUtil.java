package progress.message.util;

/**
 * String helpers.
 */
public final class StringUtil
{
    /**
     * The number of bytes writeUTF writes for s: the 2-byte length and the modified UTF-8 bytes.
     */
    public static int lengthUTF(String s)
    {
        int len = 2;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            len += (c >= 0x0001 && c <= 0x007F) ? 1 : (c > 0x07FF ? 3 : 2);
        }
        return len;
    }
}
