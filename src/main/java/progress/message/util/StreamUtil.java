/*
 * Reads and writes fixed-size big-endian integers one byte at a time on any stream, plus strings
 * in the length-prefixed modified UTF-8 form of DataOutput. Each value is built from smaller ones:
 * longs from two ints, ints from two shorts, and shorts from two bytes. As a result, every read
 * ends in readByte and its end-of-stream check.
 */
package progress.message.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Big-endian primitives on plain streams; the UTF layout is the one of DataInput.readUTF.
 */
public final class StreamUtil
{
    public static void writeByte(int v, OutputStream os) throws IOException
    {
        os.write(v);
    }

    public static void writeShort(int v, OutputStream os) throws IOException
    {
        // OutputStream.write keeps only the low 8 bits, so the high byte is shifted down first;
        // 0x1234 writes 0x12, then 0x34.
        os.write(v >>> 8);
        os.write(v);
    }

    public static void writeInt(int v, OutputStream os) throws IOException
    {
        writeShort(v >>> 16, os);
        writeShort(v, os);
    }

    public static void writeLong(long v, OutputStream os) throws IOException
    {
        writeInt((int)(v >>> 32), os);
        writeInt((int)v, os);
    }

    public static void writeUTF(String s, OutputStream os) throws IOException
    {
        // DataOutputStream writes straight through, so nothing stays buffered.
        new DataOutputStream(os).writeUTF(s);
    }

    public static byte readByte(InputStream in) throws IOException
    {
        int b = in.read();
        // read returns -1 at the end of the stream, which becomes EOFException so that a partly
        // read value is never returned.
        if (b < 0)
            throw new EOFException();
        return (byte)b;
    }

    public static short readShort(InputStream in) throws IOException
    {
        return (short)(((readByte(in) & 0xFF) << 8) | (readByte(in) & 0xFF));
    }

    public static int readInt(InputStream in) throws IOException
    {
        // The low short is masked so that its sign does not spill into the high half; bytes FF FF
        // 00 01 give -65535.
        return (readShort(in) << 16) | (readShort(in) & 0xFFFF);
    }

    public static long readLong(InputStream in) throws IOException
    {
        // Masking the low int with 0xFFFFFFFFL likewise keeps its sign bit from filling the upper
        // 32 bits.
        return ((long)readInt(in) << 32) | (readInt(in) & 0xFFFFFFFFL);
    }

    public static String readUTF(InputStream in) throws IOException
    {
        return DataInputStream.readUTF(new DataInputStream(in));
    }
}
