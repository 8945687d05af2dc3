/*
 * Lets an object append a text description of its state to a buffer the caller provides.
 */
package progress.message.util;

public interface IDumpable
{
    void dump(StringBuffer buf);
}
