/*
 * Packs and unpacks a long as eight big-endian bytes at an offset; writeLong stores the lowest
 * byte last, and readLong shifts each byte in from the high end.
 */
package progress.message.util;

/** Big-endian access to longs in byte arrays. */
public final class ArrayUtil
{
    public static long readLong(byte[] b, int off)
    {
        long v = 0;
        for (int i = 0; i < 8; i++) { v = v << 8 | b[off + i] & 0xFF; }
        return v;
    }

    public static void writeLong(byte[] b, int off, long v)
    {
        for (int i = 7; i >= 0; i--, v >>>= 8) { b[off + i] = (byte)v; }
    }
}
