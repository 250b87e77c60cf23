package com.tencent.bugly.symtabtool.proguard;

import java.io.IOException;
import java.util.Vector;

/**
 * The __debug_ranges section (DWARF 2-4): lists of address-sized (begin, end) pairs ending in
 * (0, 0). A begin of all ones selects the base address that later pairs are relative to.
 */
final class RangesSection
{
    static final class RangeItem extends RangeEntry
    {
    }

    private final String path;
    private final long offset;
    private final long size;
    private long addressBits = 32;

    RangesSection(String path, long offset, long size)
    {
        this.path = path;
        this.offset = offset;
        this.size = size;
    }

    void setAddressBits(long addressBits)
    {
        this.addressBits = addressBits;
    }

    // the list at listOffset in the section, or null on a read error
    Vector<RangeItem> getRanges(long listOffset)
    {
        if (listOffset < 0 || listOffset >= size)
            return null;
        ByteReader reader = null;
        try {
            reader = new ByteReader(path);
            reader.seek(offset + listOffset);
            long allOnes = 64 == addressBits ? -1L : 0xffffffffL;
            long base = 0;
            Vector<RangeItem> items = new Vector<>();
            while (true) {
                long begin = 64 == addressBits ? reader.readUInt64() : reader.readUInt32();
                long end = 64 == addressBits ? reader.readUInt64() : reader.readUInt32();
                if (0 == begin && 0 == end)
                    return items;
                if (allOnes == begin) {
                    base = end;
                    continue;
                }
                RangeItem item = new RangeItem();
                item.setStartAddress(base + begin);
                item.setEndAddress(base + end);
                items.add(item);
            }
        } catch (IOException e) {
            DebugLog.exception(e);
            return null;
        } finally {
            if (null != reader)
                reader.close();
        }
    }
}
