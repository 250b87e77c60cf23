/*
 * Walks the load commands of one Mach-O image and keeps what later symbol work needs: the UUID
 * bytes, the address of the __TEXT segment, the section readers of every segment and the symtab
 * command. The static parse wraps a ByteReader whose byte order is already set and which sits at
 * the first load command, as MachOHeader.load leaves it. It then reads the given number of
 * commands in order. Segment and SymtabCommand each decode one command body from that shared
 * reader, so where each of them stops decides where the next command is read.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.IOException;
import java.util.Vector;

public final class MachOFile {
    /**
     * Either 32 or 64; it selects the width of the segment address fields and is passed on to
     * SegmentReader.
     */
    private long addressBits;

    private ByteReader input;

    private byte[] uuid;

    /**
     * Collects the readers returned by SegmentReader.readSections across all segment commands, in
     * command order.
     */
    private Vector<LebReader> sections;

    private SymtabCommand symtab;

    private long textVmAddr;

    private MachOFile(ByteReader byteReader, long addressBits) {
        this.addressBits = 0;
        this.input = null;
        this.uuid = new byte[16];
        this.sections = new Vector<>();
        this.symtab = null;
        // -1 means no segment named __TEXT has been parsed yet.
        this.textVmAddr = -1;
        setInput(byteReader);
        setAddressBits(addressBits);
    }

    public static final class Segment {
        private long sectionCount;

        private String name;

        private long vmAddr;

        public Segment() {
            this.name = null;
            this.vmAddr = 0;
            this.sectionCount = 0;
        }

        public final String getName() {
            return this.name;
        }

        public final long getVmAddr() {
            return this.vmAddr;
        }

        public final long getSectionCount() {
            return this.sectionCount;
        }

        private synchronized String readName(ByteReader byteReader) {
            byte[] nameBytes = new byte[16];
            if (!byteReader.readBytes(nameBytes)) {
                return null;
            }
            return SegmentReader.readCString(nameBytes);
        }

        /**
         * Layout after cmd and cmdsize: a 16-byte name, four fields of address width (the first is
         * vmAddr), then four 32-bit fields. The third 32-bit field is what getSectionCount returns.
         */
        public final synchronized boolean parse(ByteReader byteReader, long addressBits) {
            // Bytes consumed are 16 + 4*4 + 4*4 = 48 for 32-bit or 16 + 4*8 + 4*4 = 64 for 64-bit,
            // leaving the reader where SegmentReader.readSections continues.
            try {
                this.name = readName(byteReader);
                // A short read of the name aborts here without consuming the remaining fields, so
                // the reader stops partway through the command.
                if (this.name == null) {
                    return false;
                }
                if (32 == addressBits) {
                    this.vmAddr = byteReader.readUInt32();
                    byteReader.readUInt32();
                    byteReader.readUInt32();
                    byteReader.readUInt32();
                } else if (64 == addressBits) {
                    this.vmAddr = byteReader.readUInt64();
                    byteReader.readUInt64();
                    byteReader.readUInt64();
                    byteReader.readUInt64();
                } else {
                    DebugLog.error("File format error");
                    return false;
                }
                byteReader.readUInt32();
                byteReader.readUInt32();
                this.sectionCount = byteReader.readUInt32();
                byteReader.readUInt32();
                return true;
            } catch (IOException e) {
                DebugLog.exception(e);
                return false;
            }
        }
    }

    public static final class SymtabCommand {
        private long strOffset;

        private long strSize;

        private long symCount;

        private long symOffset;

        public SymtabCommand() {
            this.symOffset = 0;
            this.symCount = 0;
            this.strOffset = 0;
            this.strSize = 0;
        }

        public final long getSymOffset() {
            return this.symOffset;
        }

        public final long getSymCount() {
            return this.symCount;
        }

        public final long getStrOffset() {
            return this.strOffset;
        }

        public final long getStrSize() {
            return this.strSize;
        }

        /**
         * Reads 16 bytes, which with the 8-byte cmd and cmdSize make a 24-byte command;
         * parseLoadCommands skips no remainder after this.
         */
        public final synchronized boolean parse(ByteReader byteReader) {
            try {
                this.symOffset = byteReader.readUInt32();
                this.symCount = byteReader.readUInt32();
                this.strOffset = byteReader.readUInt32();
                this.strSize = byteReader.readUInt32();
                return true;
            } catch (IOException e) {
                DebugLog.exception(e);
                return false;
            }
        }
    }

    /**
     * Returns the internal array, not a copy; a command 27 fills it in place, otherwise it keeps
     * its constructor contents.
     */
    public final byte[] getUuid() {
        return this.uuid;
    }

    public final long getTextVmAddr() {
        return this.textVmAddr;
    }

    public final Vector<LebReader> getSections() {
        return this.sections;
    }

    public final SymtabCommand getSymtab() {
        return this.symtab;
    }

    private synchronized void setAddressBits(long addressBits) {
        this.addressBits = addressBits;
    }

    private synchronized void setInput(ByteReader byteReader) {
        this.input = byteReader;
    }

    private synchronized boolean parseSegment() {
        Segment segment = new Segment();
        if (!segment.parse(this.input, this.addressBits)) {
            return false;
        }
        // If several segments are named __TEXT, the last one parsed sets textVmAddr.
        if (segment.getName().equals("__TEXT")) {
            this.textVmAddr = segment.getVmAddr();
        }
        // The section entries are read straight after segment.parse from the same reader, so no
        // other read may come between the two.
        Vector<LebReader> readSections = new SegmentReader(this.input, this.addressBits).readSections(segment.getSectionCount());
        this.sections.addAll(readSections);
        return true;
    }

    private synchronized boolean parseSymtab() {
        this.symtab = new SymtabCommand();
        // On a read failure symtab is reset to null, so getSymtab returns null unless a later
        // command 2 parses.
        if (this.symtab.parse(this.input)) {
            return true;
        }
        this.symtab = null;
        return false;
    }

    private synchronized boolean parseLoadCommands(long commandCount) {
        // A zero or negative count makes the static parse return null.
        if (commandCount <= 0) {
            return false;
        }
        int i = 0;
        while (i < commandCount) {
            try {
                int cmd = (int) this.input.readUInt32();
                long cmdSize = this.input.readUInt32();
                // Only commands 1, 25, 2 and 27 are decoded, and each relies on its parser
                // consuming the whole body. Every other command is skipped by cmdSize - 8, because
                // cmd and cmdSize already took 8 bytes; for example, cmdSize 40 skips 32.
                if (cmd != 27) {
                    switch (cmd) {
                        case 1:
                        case 25:
                            if (!parseSegment()) {
                                // A failed segment, symtab or UUID read is only logged, and the
                                // loop reads the next command from wherever the reader stopped.
                                DebugLog.error("Faile to parse segment command");
                                break;
                            }
                            break;
                        case 2:
                            if (!parseSymtab()) {
                                DebugLog.error("Faile to parse symtab command");
                                break;
                            }
                            break;
                        default:
                            this.input.skip(cmdSize - 8);
                            break;
                    }
                } else {
                    // Reads exactly 16 bytes, the length of the uuid array, straight into it.
                    if (!this.input.readBytes(this.uuid)) {
                        DebugLog.error("Faile to parse UUID");
                    }
                }
                i++;
            } catch (IOException e) {
                DebugLog.exception(e);
                return false;
            }
        }
        return true;
    }

    public static MachOFile parse(ByteReader byteReader, long addressBits, long commandCount) {
        MachOFile machOFile = new MachOFile(byteReader, addressBits);
        if (!machOFile.parseLoadCommands(commandCount)) {
            return null;
        }
        return machOFile;
    }
}
