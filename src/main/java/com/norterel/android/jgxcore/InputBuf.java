/*
 * Wraps a DataInputStream over either a file or a byte array and converts the stream's big-endian
 * primitives into little-endian values. String readers build on the integer readers: each reads a
 * little-endian length, then either UTF-16 code units or raw UTF-8 bytes. SetFile or SetBuf must
 * be called before any reader, because each reader dereferences iInBuf.
 */
package com.norterel.android.jgxcore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

// Reads little-endian values from a file or byte buffer

public class InputBuf
{

    DataInputStream iInBuf = null;

    public InputBuf()
    {
        iInBuf = null;
    }

    public void SetFile(File iOpenFile)
    {
        try
        {
            iInBuf = new DataInputStream(new FileInputStream(iOpenFile));
        }
        catch (Exception e)
        {
            // A file that can't be opened reads as empty: reads throw EOFException.
            iInBuf = new DataInputStream(new ByteArrayInputStream(new byte[0]));
        }
    }

    public void SetBuf(byte[] buf)
    {
        iInBuf = new DataInputStream(new ByteArrayInputStream(buf));
    }

    public void Reset() throws IOException
    {
        iInBuf.reset();
    }

    public int ReadByte() throws IOException
    {
        return iInBuf.read();
    }

    public void ReadData(byte[] buff) throws IOException
    {
        iInBuf.read(buff);
    }

    public int ReadInt() throws IOException
    {
        int tmp = iInBuf.readInt();
        // Reverses the four bytes of the big-endian read. Example: bytes 01 02 03 04 are read as
        // 0x01020304 and returned as 0x04030201.
        return ((tmp << 24) | ((tmp << 8) & 0x00FF0000) | ((tmp >> 8) & 0x0000FF00) | ((tmp >> 24) & 0x000000FF));
    }

    public long ReadUInt32() throws IOException
    {
        long tmp = iInBuf.readInt();
        // The long result keeps only the low 32 bits, so the value is unsigned. Example: bytes FF
        // FF FF FF return 4294967295, not -1.
        return (((tmp << 24) & 0xFF000000L) | ((tmp << 8) & 0x00FF0000) | ((tmp >> 8) & 0x0000FF00) | ((tmp >> 24) & 0x000000FF));
    }

    public long ReadLong() throws IOException
    {
        return iInBuf.readLong();
    }

    public int ReadChar() throws IOException
    {
        int tmp = iInBuf.readChar();
        // Swaps the two bytes into a value from 0 to 65535. Example: bytes 41 00 give 0x0041.
        return ((tmp << 8) & 0x0000FF00) | ((tmp >> 8) & 0x000000FF);
    }

    public short ReadShort() throws IOException
    {
        short tmp = iInBuf.readShort();
        // Like ReadChar, but the cast keeps the sign. Example: bytes FF FF give -1.
        return (short) (((tmp << 8) & 0x0000FF00) | ((tmp >> 8) & 0x000000FF));
    }

    public String ReadStr() throws IOException
    {
        // The length counts 16-bit units, not bytes. A negative length throws
        // NegativeArraySizeException.
        int strlen = ReadInt();
        char[] tmp = new char[strlen];
        for (int i = 0; i < strlen; i++)
            tmp[i] = (char)ReadChar();
        // An odd count is followed by one padding unit, which keeps the total a multiple of 4
        // bytes. Example: a length of 3 reads 6 bytes of text plus 2 of padding.
        if ((strlen & 1) != 0) ReadChar();
        return new String(tmp);
    }

    public String ReadUTF8() throws IOException
    {
        // The length counts bytes. It returns null for a negative length and "" for zero.
        int strlen = ReadInt();
        if (strlen > 0)
        {
            byte[] tmp = new byte[strlen];
            iInBuf.read(tmp);
            return new String(tmp, "UTF-8");
        }
        else if (strlen == 0)
            return "";
        return null;
    }

    public void close()
    {
        try
        {
            iInBuf.close();
        }
        catch (IOException e)
        {
        }
    }

}
