/*
 * Decodes a Mach-O header from a ByteReader and exposes its address width, byte order, load
 * command count and an architecture label. load stores the reader and runs parseHeader, which
 * reads the magic and lets detectBits set the address width and switch the reader's byte order.
 * parseHeader then reads the remaining header fields in that order. After a successful load the
 * reader sits just past the header, 28 bytes for 32-bit or 32 bytes for 64-bit, ready for
 * MachOFile.parse. isDsym is a separate static check that opens its own reader on a path and looks
 * only at the first four bytes.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.IOException;

public final class MachOHeader {
    private ByteReader reader;

    private long addressBits;

    private long byteOrder;

    private long magic;

    private long cpuType;

    private long cpuSubtype;

    private long ncmds;

    public MachOHeader() {
        this.reader = null;
        this.addressBits = 0;
        this.byteOrder = 0;
        this.magic = 0;
        this.cpuType = 0;
        this.cpuSubtype = 0;
        this.ncmds = 0;
    }

    public final long getAddressBits() {
        return this.addressBits;
    }

    public final long getByteOrder() {
        return this.byteOrder;
    }

    public final long getCommandCount() {
        return this.ncmds;
    }

    /**
     * Unknown ARM subtypes fall back to a label built from the low 8 bits of both values. For
     * example, cpuType 12 with subtype 14 gives arm_12_14, and cpuType 16777228 with subtype 2
     * gives arm64_12_2. Any cpuType not handled here gives undef_arch.
     */
    public final String getArchName() {
        long cpuType = this.cpuType;
        long cpuSubtype = this.cpuSubtype;
        if (7 == cpuType) {
            return "x86";
        }
        if (16777223 == cpuType) {
            return "x86_64";
        }
        if (12 == cpuType) {
            if (6 == cpuSubtype) {
                return "armv6";
            }
            if (9 == cpuSubtype) {
                return "armv7";
            }
            if (11 == cpuSubtype) {
                return "armv7s";
            }
            return "arm_" + (cpuType & 255) + "_" + (cpuSubtype & 255);
        } else if (16777228 == cpuType) {
            if (0 == cpuSubtype) {
                return "arm64";
            }
            if (1 == cpuSubtype) {
                return "arm64v8";
            }
            return "arm64_" + (cpuType & 255) + "_" + (cpuSubtype & 255);
        } else {
            return "undef_arch";
        }
    }

    private synchronized void setReader(ByteReader byteReader) {
        this.reader = byteReader;
    }

    /**
     * The magic is read in the reader's current order. The plain value means the file already
     * matches DEFAULT_BYTE_ORDER, and the byte-swapped value means the other order. byteOrder
     * holds that order setting.
     */
    private synchronized boolean detectBits() {
        if (4277009102L == this.magic) { //MH_MAGIC
            this.addressBits = 32;
            this.byteOrder = ByteReader.DEFAULT_BYTE_ORDER;
        } else if (3472551422L == this.magic) { //MH_CIGAM
            this.addressBits = 32;
            this.byteOrder = 0;
        } else if (4277009103L == this.magic) { //MH_MAGIC_64
            this.addressBits = 64;
            this.byteOrder = ByteReader.DEFAULT_BYTE_ORDER;
        } else if (3489328638L != this.magic) { //MH_CIGAM_64
            return false;
        } else {
            this.addressBits = 64;
            this.byteOrder = 0;
        }
        this.reader.setByteOrder(this.byteOrder);
        return true;
    }

    private synchronized boolean parseHeader() {
        try {
            // Reading starts at the reader's current position, so the caller must place the reader
            // at a header before load.
            this.magic = this.reader.readUInt32();
            if (!detectBits()) {
                DebugLog.error("Not a MACH-O file");
                return false;
            }

            this.cpuType = this.reader.readUInt32();
            this.cpuSubtype = this.reader.readUInt32();

            //filetype
            this.reader.readUInt32();

            this.ncmds = this.reader.readUInt32();

            //sizeofcmds
            this.reader.readUInt32();

            //flags
            this.reader.readUInt32();

            // Only 64-bit headers carry this extra field, and reading it keeps the reader at the
            // first load command.
            if (64 == this.addressBits) {
                //reserved
                this.reader.readUInt32();
            }

            return true;

        } catch (IOException e) {
            DebugLog.exception(e);
            return false;
        }
    }

    public final boolean load(ByteReader reader) {
        setReader(reader);

        if (!parseHeader()) {
            return false;
        }

        return true;
    }

    /**
     * Accepts all six Mach-O and fat magics, so a fat file also returns true. The magic is read in
     * the new reader's initial byte order, which is why both the plain and the swapped values are
     * listed. Any exception while opening or reading yields false.
     */
    public static boolean isDsym(String path) {
        long magic;
        try {
            ByteReader testReader = new ByteReader(path);

            magic = testReader.readUInt32();
            // The reader is closed as soon as the magic is read, and the checks below use only the
            // saved value.
            testReader.close();

        } catch (Exception e) {
            DebugLog.exception(e);
            return false;
        }

        if (4277009102L == magic) { //MH_MAGIC
            return true;

        } else if (3472551422L == magic) { //MH_CIGAM
            return true;

        } else if (4277009103L == magic) { //MH_MAGIC_64
            return true;

        } else if (3489328638L == magic) { //MH_CIGAM_64
            return true;

        } else if (3405691582L == magic) { //FAT_MAGIC
            return true;

        } else if (3199925962L == magic) { //FAT_CIGAM
            return true;
        }

        return false;
    }
}
