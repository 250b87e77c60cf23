/*
 * Reads the header of a fat, multi-architecture file and returns the file offset of each
 * architecture slice. getArchOffsets opens a fresh ByteReader on the stored path. readArchOffsets
 * then reads the magic, picks the byte order through detectByteOrder and walks the arch table. The
 * reader is closed before the result is returned. A file whose first four bytes match neither fat
 * magic is reported as a single slice at offset 0, and null comes back when opening or reading
 * fails.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.IOException;
import java.util.Vector;

public final class FatArchiveReader
{
    private String path;

    private ByteReader reader;

    private long byteOrder;

    private long magic;

    public FatArchiveReader(String path)
    {
        this.path = null;

        this.reader = null;

        this.byteOrder = 0;

        this.magic = 0;

        setPath(path);
    }

    private synchronized void setPath(String path)
    {
        this.path = path;
    }

    private synchronized void closeReader()
    {
        if (null == this.reader) {
            return;
        }

        // When close fails, the reader field stays set, so the next openReader calls closeReader
        // on it again before replacing it.
        if (!this.reader.close()) {
            DebugLog.error("Failed to open file：%s", this.path);
            return;
        }

        this.reader = null;
    }

    private synchronized boolean openReader()
    {
        // Any reader left from an earlier call is closed first, so each getArchOffsets call works
        // on a newly opened reader.
        if (null != this.reader) {
            closeReader();
        }

        try {
            this.reader = new ByteReader(this.path);
        } catch (Exception e) {
            DebugLog.exception(e);
            return false;
        }

        return true;
    }

    /**
     * FAT_MAGIC read as is means the file matches DEFAULT_BYTE_ORDER, while the swapped value
     * means the opposite order. The chosen order is held in byteOrder and applied to the reader.
     */
    private synchronized boolean detectByteOrder()
    {
        if (3405691582L == this.magic) { //FAT_MAGIC
            this.byteOrder = ByteReader.DEFAULT_BYTE_ORDER;
        } else if (3199925962L == this.magic) { //FAT_CIGAM
            this.byteOrder = 0;
        } else {
            return false;
        }

        this.reader.setByteOrder(this.byteOrder);
        return true;
    }

    private synchronized Vector<Long> readArchOffsets()
    {
        try {
            Vector<Long> archOffsets = new Vector<>();

            long count;
            long offset;

            this.magic = this.reader.readUInt32();
            // A file without a fat magic yields the one-element list [0], so callers can treat it
            // as a single slice starting at the file beginning.
            if (!detectByteOrder()) {
                archOffsets.add(new Long(0));
                return archOffsets;
            }

            count = this.reader.readUInt32();

            // Each table entry is five 32-bit fields (20 bytes), and only the third, the slice
            // offset, is kept; for example, a count of 2 gives two offsets in table order.
            for (int i = 0; i < count; i++) {
                this.reader.readUInt32(); //cputype
                this.reader.readUInt32(); //cpusubtype
                offset = this.reader.readUInt32(); //offset
                this.reader.readUInt32(); //size
                this.reader.readUInt32(); //align

                archOffsets.add(new Long(offset));
            }

            return archOffsets;
        } catch (IOException e) {
            DebugLog.exception(e);
            return null;
        }
    }

    /**
     * The reader is closed again once the fat_arch entries are read.
     */
    public final Vector<Long> getArchOffsets()
    {
        if (!openReader()) {
            closeReader();
            return null;
        }

        Vector<Long> offsets = readArchOffsets();
        closeReader();
        return offsets;
    }

}
