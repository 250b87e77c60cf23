package com.tencent.bugly.symtabtool.proguard;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Reads symtab entries from the file and returns them sorted by value.
 */
public final class SymbolReader
{
    // the path to parse
    private String path = null;
    
    // the address bits (32 or 64) of the file
    private long addressBits = 0;
    
    // the byte order, passed on to the file reader
    private long byteOrder = 0;
    
    // the file reader
    private ByteReader reader = null;
    
    public final static class SymbolEntry
    {
        // the index of the symbol name in the file
        private long nameIndex = 0;
        
        // the type of the entry
        private long type = 0;
        
        // the section index of the address
        private long section = 0;
        
        // the absolute address of the symbol
        private long value = 0;
        
        // get the index of symbol name
        public final long getNameIndex()
        {
            return nameIndex;
        }

        // get the type of the symbol
        public final long getType()
        {
            return type;
        }

        // get the section index of the address
        public final long getSection()
        {
            return section;
        }

        // get the value of the symbol
        public final long getValue()
        {
            return value;
        }
        
        // parse next symbol entry
        public final synchronized boolean parseEntry(ByteReader reader, long addressBits)
        {
            boolean ret = false;
            try
            {
                // Each entry is a 4-byte name index, a 1-byte type, a 1-byte section and a 2-byte
                // field, then the value. That is 12 bytes per entry for 32-bit and 16 for 64-bit.
                nameIndex = reader.readUint32();
                type = reader.readUint8();
                section = reader.readUint8();
                // The 2-byte field is read only to advance the reader.
                reader.readUint16();
                
                if(32 == addressBits)
                {
                    value = reader.readUint32();
                }
                else if (64 == addressBits)
                {
                    value = reader.readUint64();
                }
                else 
                {
                    DebugLog.error("MachSymtabEntry 文件格式错误！");
                    return false;
                }
                
                ret = true;
            }
            catch (IOException e)
            {
                DebugLog.logException(e);
            }
            
            return ret;
        }
    }

    // set the path of the file
    private synchronized void setPath(String path)
    {
        this.path = path;
    }
    
    // set the address bits of the file
    private synchronized void setAddressBits(long addressBits)
    {
        this.addressBits = addressBits;
    }
    
    // set the byte order passed on to the file reader
    private synchronized void setByteOrder(long byteOrder)
    {
        this.byteOrder = byteOrder;
    }
    
    // the constructor
    public SymbolReader(String path, long addressBits, long byteOrder)
    {
        setPath(path);
        setAddressBits(addressBits);
        setByteOrder(byteOrder);
    }
    
    // close the file reader
    private synchronized void closeReader()
    {
        if (null == reader)
            return;
        
        // If close fails the reader is kept, and the next openReader tries to close it again.
        if(!reader.close())
            return;
        
        reader = null;
    }
    
    // open the file reader
    private synchronized boolean openReader()
    {
        if (null != reader)
            closeReader();
        
        boolean ret = false;
        try
        {
            reader = new ByteReader(path, byteOrder);
            ret = true;
        }
        catch (Exception e)
        {
            DebugLog.logException(e);
        }
        return ret;
    }
    
    // read all symbol entries
    private synchronized Vector<SymbolEntry> readEntries(long count)
    {
        Vector<SymbolEntry> table = new Vector<SymbolEntry>();
        
        SymbolEntry entry = null;
        
        for (int i = 0; i < count; i++)
        {
            entry = new SymbolEntry();
            if (!entry.parseEntry(reader, addressBits))
            {
                DebugLog.error("MachSymtab 符号解析错误！");
                // One unreadable entry discards the whole table.
                return null;
            }
            // Only entries whose type has all three bits of 0xe set are kept. For example, type
            // 0x0f is kept and 0x01 is dropped.
            if (0xeL == (entry.getType() & 0xeL))
            {
                table.add(entry);
            }
        }
        
        return table;
    }
    
    // load symbol table from file
    public final synchronized Vector<SymbolReader.SymbolEntry> loadSymbols(long offset, long count)
    {
        if (!openReader())
        {
            closeReader();
            return null;
        }
        
        if (!reader.seek(offset))
        {
            closeReader();
            return null;
        }
        Vector<SymbolEntry> symtab = this.readEntries(count);
        
        // The reader is closed before sorting, on success as well as failure.
        closeReader();
        
        if (null == symtab)
            return null;
        
        // sort with symbol entry value
        Collections.sort(symtab, new Comparator<SymbolEntry>()
        {
            // Orders entries by ascending value, and by section when values are equal.
            public int compare(SymbolEntry o1, SymbolEntry o2)
            {
                long v1, v2 = 0;
                if (o1.getValue() == o2.getValue())
                {
                    v1 = o1.getSection();
                    v2 = o2.getSection();
                }
                else 
                {
                    v1 = o1.getValue();
                    v2 = o2.getValue();
                }
                return Long.compare(v1, v2);
            }
        });
        
        return symtab;
    }
}
