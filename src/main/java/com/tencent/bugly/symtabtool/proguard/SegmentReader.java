/*
 * Reads a run of fixed-layout section records from a shared ByteReader and turns each into a
 * LebReader holding name, address, size and file offset. readSections creates one SectionEntry per
 * record, and parseSection consumes exactly one record from the reader's current position. The
 * records must therefore lie back to back, with the reader already on the first one. The address
 * width given to the constructor decides the record layout.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.IOException;
import java.util.Vector;

public final class SegmentReader
{
    /**
     * parseSection accepts only 32 or 64; any other value makes every record fail with a format
     * error.
     */
    private long addressBits = 0;
    private ByteReader reader = null;

    public final static class SectionEntry
    {        
        private String name = null;
        private long address = 0;
        private long size = 0;
        private long offset = 0;
        
        public final String getName()
        {
            return name;
        }
        
        // get the address of the section
        public final long getAddress()
        {
            return address;
        }

        // get the size of the section
        public final long getSize()
        {
            return size;
        }
        
        // get the offset of the section
        public final long getOffset()
        {
            return offset;
        }
        
        // read name field
        private synchronized String readName(ByteReader reader)
        {
            byte[] bytes = new byte[16];
            if (!reader.readBytes(bytes))
                return null;
            return SegmentReader.readCString(bytes);            
        }
        
        // parse current section
        public final synchronized boolean parseSection(ByteReader reader, long addressBits)
        {
            // A record is two 16-byte names, then address and size, then a 32-bit offset and
            // further 32-bit fields. A 32-bit record totals 16+16+4+4+4+4+20 = 68 bytes and a
            // 64-bit one 16+16+8+8+4+4+20+4 = 80 bytes. Skipped fields are still read so the
            // reader ends on the next record.
            boolean ret = false;
            try
            {
                if (null == (this.name = readName(reader)))
                    return false;
                
        
                // skip the second name field
                readName(reader);              
                if (null == name)
                    return false;
                
                // parse command fields
                if (32 == addressBits)
                {
                    this.address = reader.readUint32();
                    this.size = reader.readUint32();
                }
                else if (64 == addressBits)
                {
                    this.address = reader.readUint64();
                    this.size = reader.readUint64();
                }
                else
                {
                    DebugLog.error("File format error");
                    return false;
                }
        
                // parse file fields
                this.offset = reader.readUint32();
                reader.readUint32();
        
                // skip other fields of the section
                reader.readUint32();
                reader.readUint32();
                reader.readUint32();
                reader.readUint32();
                reader.readUint32();
                // Only the 64-bit layout has this extra trailing 32-bit field.
                if (64 == addressBits)
                {
                    reader.readUint32();
                } 
                ret = true; 
            }
            catch (IOException e)
            {
                // A read error is logged and reported as false; fields read before it keep their
                // values.
                DebugLog.logException(e);
            }
            
            return ret;
        }
    }
    
    // the constructor
    public SegmentReader(ByteReader reader, long addressBits)
    {
        setReader(reader);
        setAddressBits(addressBits);
    }
    
    // set the address bits (32 or 64) of the section entries
    private synchronized void setAddressBits(long addressBits)
    {
        this.addressBits = addressBits;
    }
    
    // set the reader to use
    private synchronized void setReader(ByteReader reader)
    {
        this.reader = reader;
    }

    // read the section entries of a segment
    public final Vector<LebReader> readSections(long count)
    {
        Vector<LebReader> vec = new Vector<LebReader>();
        // A record that fails to parse is logged but still converted and added, so each iteration
        // adds one entry, and the next record is read from wherever the failed one stopped.
        for (int i = 0; i < count; ++i)
        {
            SectionEntry section = new SectionEntry();
            if (!section.parseSection(reader, addressBits))
            {
                DebugLog.error("MachSegment 节区解析错误！");
            }

            LebReader seg = new LebReader();
            seg.setName(section.getName());
            seg.setAddress(section.getAddress());
            seg.setOffset(section.getOffset());
            seg.setSize(section.getSize());

            vec.add(seg);
        }
        return vec;
    }

    // read a zero-terminated string from a 16-byte name field
    public static String readCString(byte[] bytes)
    {
        // Stops at the first zero byte or after 16 bytes, whichever comes first: a field holding
        // "__text" then zeros gives "__text", while 16 non-zero bytes give all 16 characters. The
        // array must hold at least 16 bytes.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 16; i++)
        {
            if (0 != bytes[i])
            {
                builder = builder.append((char)bytes[i]);
            }
            else 
            {
                break;
            }
        }

        return builder.toString();
    }
}
