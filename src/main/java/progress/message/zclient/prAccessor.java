package progress.message.zclient;

/**
 * Gives the message texts that the code names by key. No catalogue ships, so the key itself is
 * returned.
 */
public final class prAccessor
{
    public static String getString(String key)
    {
        return key;
    }
}
