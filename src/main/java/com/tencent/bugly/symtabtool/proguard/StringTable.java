package com.tencent.bugly.symtabtool.proguard;

import java.nio.MappedByteBuffer;

/**
 * Maps the string table region of the file lazily, on the first read.
 */
public final class StringTable
{
    // the path of the file to parse
    private String path = null;
    
    // the offset of the string table in the file
    private long offset = 0;
    
    // the size of the string table in the file
    private long size = 0;
    
    // the content of string table
    private MappedByteBuffer buffer = null;
    
    // the constructor
    public StringTable(String path, long offset, long size)
    {
        setPath(path);
        setOffset(offset);
        setSize(size);
    }
    
    // set the size of the string table
    private synchronized void setSize(long size)
    {
        this.size = size;
    }

    // set the offset of the string table
    private synchronized void setOffset(long offset)
    {
        this.offset = offset;
    }
    
    // set the path to parse
    private synchronized void setPath(String path)
    {
        this.path = path;
    }
    
    // map the buffer from file
    private synchronized boolean mapBuffer()
    {
        // A zero offset or zero size counts as no table, so every read returns null.
        if (0 == offset || 0 == size)
            return false;
        
        // The region is mapped once and reused by later reads.
        if (null == buffer)
            buffer = FileUtils.mapFile(path, offset, size);
        
        return (null != buffer);
    }
    
    // read string from the table
    public final String readString(long offset)
    {
        // The offset is relative to the table start. Values outside 0 to size-1 give null.
        if (offset < 0 || offset >= size)
            return null;
        
        if (null == buffer && !mapBuffer())
        {
            return null;
        }
        
        int index = 0;
        byte value = 0;
        
        StringBuffer name = new StringBuffer();
        while(true)
        {
            // Bytes are appended one per char until a zero byte is reached.
            value = buffer.get((int)(index + offset));
            if (0 == value)
                break;
            else
                name.append((char)value);
            
            index += 1;
        }
        
        return name.toString();
    }
}
