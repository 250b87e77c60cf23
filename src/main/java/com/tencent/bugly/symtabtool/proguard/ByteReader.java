package com.tencent.bugly.symtabtool.proguard;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Buffered random-access reader of a binary file. Multi-byte values follow the byte order: any
 * non-zero order (DEFAULT_BYTE_ORDER) is little-endian, 0 is big-endian. The read count is the
 * number of bytes consumed by the read methods since the last reset; seek and skip do not count.
 */
public final class ByteReader
{
    public static final long DEFAULT_BYTE_ORDER = 1;

    private final RandomAccessFile file;
    private final byte[] buffer = new byte[65536];
    private long bufferStart = 0;
    private int bufferLength = 0;
    private int bufferIndex = 0;
    private long byteOrder;
    private long readCount = 0;

    public ByteReader(String path) throws IOException
    {
        this(path, DEFAULT_BYTE_ORDER);
    }

    public ByteReader(String path, long byteOrder) throws IOException
    {
        this.file = new RandomAccessFile(path, "r");
        this.byteOrder = byteOrder;
    }

    public void setByteOrder(long byteOrder)
    {
        this.byteOrder = byteOrder;
    }

    public long getPosition()
    {
        return bufferStart + bufferIndex;
    }

    public long getReadCount()
    {
        return readCount;
    }

    public void resetReadCount()
    {
        readCount = 0;
    }

    // moves to an absolute position; the buffer is kept when the position lies inside it
    public boolean seek(long position)
    {
        if (position < 0)
            return false;
        if (position >= bufferStart && position <= bufferStart + bufferLength) {
            bufferIndex = (int) (position - bufferStart);
        } else {
            bufferStart = position;
            bufferLength = 0;
            bufferIndex = 0;
        }
        return true;
    }

    public boolean skip(long count)
    {
        return seek(getPosition() + count);
    }

    private int next() throws IOException
    {
        if (bufferIndex >= bufferLength) {
            bufferStart += bufferLength;
            bufferIndex = 0;
            file.seek(bufferStart);
            bufferLength = Math.max(file.read(buffer), 0);
            if (0 == bufferLength)
                throw new EOFException("End of file at " + bufferStart);
        }
        readCount++;
        return buffer[bufferIndex++] & 0xff;
    }

    // reads count bytes as an unsigned value in the byte order
    private long read(int count) throws IOException
    {
        long value = 0;
        for (int i = 0; i < count; i++) {
            long b = next();
            value = (0 != byteOrder) ? value | (b << (8 * i)) : (value << 8) | b;
        }
        return value;
    }

    public byte readByte() throws IOException
    {
        return (byte) next();
    }

    public int readUnsignedByte() throws IOException
    {
        return next();
    }

    public int readUint8() throws IOException
    {
        return next();
    }

    public int readUnsignedShort() throws IOException
    {
        return (int) read(2);
    }

    public int readUint16() throws IOException
    {
        return (int) read(2);
    }

    public int readInt() throws IOException
    {
        return (int) read(4);
    }

    public long readUInt32() throws IOException
    {
        return read(4);
    }

    public long readUint32() throws IOException
    {
        return read(4);
    }

    public long readLong() throws IOException
    {
        return read(8);
    }

    public long readUInt64() throws IOException
    {
        return read(8);
    }

    public long readUint64() throws IOException
    {
        return read(8);
    }

    // fills the whole array; false on a short read
    public boolean readBytes(byte[] bytes)
    {
        try {
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte) next();
            return true;
        } catch (IOException e) {
            DebugLog.logException(e);
            return false;
        }
    }

    public boolean readFully(byte[] bytes)
    {
        return readBytes(bytes);
    }

    public boolean close()
    {
        try {
            file.close();
            return true;
        } catch (IOException e) {
            DebugLog.logException(e);
            return false;
        }
    }
}
