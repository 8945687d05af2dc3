/*
 * Unchecked exception for conditions the code treats as impossible, carrying either a message or a
 * wrapped cause.
 */
package progress.message.util;

public class EAssertFailure extends RuntimeException
{
    public EAssertFailure(String s)
    {
        super(s);
    }

    public EAssertFailure(Throwable t)
    {
        super(t);
    }
}
