/*
 * Reads one DWARF line-number program from a region of a file and turns it into a list of rows
 * that map an address to a source file and line. setAddressBits has to be called first, and then
 * getLines opens a ByteReader, skips to the section and then to the unit, and runs parseLines.
 * parseLines parses a LineProgramHeader, and parseProgram then decodes opcodes. Each opcode
 * updates the state registers (address, fileIndex, line, isStatement), and special opcodes and
 * DW_LNS_copy emit a row through addRow, which merges rows that share an address. Every method
 * that touches shared state is synchronized on the instance, so one parser runs one parse at a
 * time.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.IOException;
import java.util.Vector;

public final class DebugLineParser {
    /**
     * State registers of the line program; reset puts them back to these start values after each
     * end_sequence and before each parse.
     */
    private long address        = 0;
    private long fileIndex      = 1;
    private long line           = 1;
    private boolean isStatement = false;
    private String  filePath    = null;

    /**
     * Start offset and byte length of the line section within the file, set once by the
     * constructor.
     */
    private long sectionOffset = 0;
    private long size          = 0;
    /**
     * Width of target addresses in bits; 0 until setAddressBits is called, and getLines refuses to
     * run while it is 0.
     */
    private long addressBits   = 0;

    private ByteReader        reader = null;
    private LineProgramHeader header = null;
    private Vector<LineRow>   rows   = null;

    public DebugLineParser(String filePath, long sectionOffset, long size) {
        setFilePath(filePath);
        setOffset(sectionOffset);
        setSize(size);
    }

    private synchronized void reset() {
        address = 0;
        fileIndex = 1;
        line = 1;
        isStatement = false;
    }

    public final String getFileName(int index) {
        if (header == null) {
            return null;
        }

        return header.getFileName(index);
    }

    public final long getAddressBits() {
        return addressBits;
    }

    public final synchronized void setAddressBits(long addressBits) {
        // Accepts either a bit count or a byte count: 4 or 32 gives 32 and 8 or 64 gives 64. Any
        // other value, for example 16, falls back to 32 and logs a warning.
        switch ((int) addressBits) {
            case 32:
            case 4:
                this.addressBits = 32;
                break;
            case 64:
            case 8:
                this.addressBits = 64;
                break;
            default:
                this.addressBits = 32;
                DebugLog.warn("Address bits error, default to 32");
                break;
        }
    }

    private synchronized void setSize(long size) {
        this.size = size;
    }

    private synchronized void setOffset(long offset) {
        sectionOffset = offset;
    }

    private synchronized void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    private synchronized void release() {
        header = null;
        rows = null;
        // Needs a non-null reader; parseLines only calls this after making sure one is open.
        reader.resetReadCount();
        reset();
    }

    public final synchronized void releaseReader() {
        if (reader == null) {
            return;
        }

        // When close reports failure, the field keeps the old reader.
        if (!reader.close()) {
            return;
        }

        reader = null;
    }

    private synchronized boolean openReader() {
        // A negative offset or an empty section is refused before any file is opened. Otherwise a
        // fresh reader is opened at the start of the file and moved to the section.
        if (sectionOffset < 0 || size <= 0) {
            return false;
        }

        if (null != reader) {
            releaseReader();
        }

        try {
            reader = new ByteReader(filePath);
        } catch (Exception e) {
            DebugLog.exception(e);
            return false;
        }

        if (!reader.skip(sectionOffset)) {
            return false;
        }

        return true;
    }

    public final synchronized Vector<LineRow> getLines(long lineOffset) {
        if (0 == addressBits) {
            return null;
        }

        // lineOffset is relative to the section start, so valid values run from 0 to size - 1.
        if (lineOffset < 0 || lineOffset >= size) {
            return null;
        }

        if (!openReader()) {
            releaseReader();
            return null;
        }

        // openReader has already moved to the section, and this moves further to the unit. The
        // reader stays open after a successful parse until releaseReader or the next openReader.
        if (!reader.skip(lineOffset)) {
            releaseReader();
            return null;
        }

        return parseLines();
    }

    private synchronized Vector<LineRow> parseLines() {
        if (reader == null && !openReader()) {
            return null;
        }

        // Position relative to the section; when it is at or past the section end there is nothing
        // to parse.
        long readOffset = reader.getPosition() - sectionOffset;
        if (size - readOffset <= 0) {
            return null;
        }

        // Clears the previous header, rows and registers. rows then gets a new Vector, so a list
        // returned by an earlier call is left as it was.
        release();

        rows = new Vector<LineRow>();

        header = new LineProgramHeader(reader);
        if (!header.parseHeader()) {
            return null;
        }

        if (!parseProgram()) {
            return null;
        }

        return rows;
    }

    private synchronized boolean parseProgram() {
        // Any opcode that fails to apply ends the loop, and the whole parse returns null rather
        // than the rows collected so far.
        while (true) {
            // The read count restarts right after the first length field of the header. The loop
            // therefore stops once getUnitLength() bytes have been consumed after that field.
            if (header.getUnitLength() - reader.getReadCount() <= 0) {
                return true;
            }

            byte opcode = 0;
            try {
                opcode = reader.readByte();
            } catch (IOException e) {
                DebugLog.exception(e);
                return false;
            }

            boolean ret = true;

            // 0: special opcode, 1: standard opcode, 2: extended opcode
            int opcodeKind = 0;
            // Bytes 0x80 to 0xFF are negative as a Java byte, so they fail the 0 < opcode test and
            // go to the special branch, where they are converted to unsigned.
            if (0x00 == opcode) {
                opcodeKind = 2;
            } else if (0 < opcode && opcode < header.getOpcodeBase()) {
                opcodeKind = 1;
            } else {
                opcodeKind = 0;
            }

            switch (opcodeKind) {
                case 0:
                    ret = applySpecialOpcode(opcode);
                    break;
                case 1:
                    ret = applyStandardOpcode(opcode);
                    break;
                case 2:
                    ret = applyExtendedOpcode();
                    break;
            }

            if (!ret) {
                break;
            }
        }

        DebugLog.error("Faile to parse opcode of debug line");
        return false;
    }

    private synchronized boolean applySpecialOpcode(byte opcode) {
        long iOpcode = OpcodeUtil.toUnsigned(opcode);
        if (iOpcode < header.getOpcodeBase()) {
            DebugLog.error("Faile to special opcode of debug line");
            return false;
        }

        iOpcode -= header.getOpcodeBase();
        // Example with opcodeBase 13, lineBase -5, lineRange 14 and minInstLength 1: opcode 75 is
        // adjusted to 62, so the line moves by -5 + 62 % 14 = 1 and the address by 62 / 14 * 1 =
        // 4. A lineRange of 0 would make these divisions throw ArithmeticException, and the loop
        // does not catch it.
        long opLineOff  = header.getLineBase() + iOpcode % header.getLineRange();
        long opAddrOff  = iOpcode / header.getLineRange() * header.getMinInstLength();

        line += opLineOff;
        address += opAddrOff;

        addRow();

        return true;
    }

    private synchronized boolean applyStandardOpcode(byte opcode) {
        if (OpcodeUtil.toUnsigned(opcode) >= header.getOpcodeBase()) {
            DebugLog.error("Faile to standard opcode of debug line");
            return false;
        }

        try {
            // The switch works on the signed byte, but every case lies in 1 to 12. A standard
            // opcode at 13 or above, allowed when opcodeBase is larger than 13, reaches default
            // and fails the parse.
            switch (opcode) {
                case 2: // DW_LNS_advance_pc
                    long advance = LebReader.readUnsignedLeb128(reader);
                    address += advance * header.getMinInstLength();
                    break;
                case 3: // DW_LNS_advance_line
                    long slebVal = LebReader.readSignedLeb128(reader);
                    line += slebVal;
                    break;
                case 4: // DW_LNS_set_file
                    fileIndex = LebReader.readUnsignedLeb128(reader);
                    break;
                case 1: // DW_LNS_copy
                    addRow();
                    break;
                case 8: // DW_LNS_const_add_pc
                    // Advances the address as special opcode 255 would, without touching the line;
                    // with base 13, range 14 and min length 1 that is (255 - 13) / 14 = 17.
                    advance = (255 - header.getOpcodeBase()) / header.getLineRange() * header.getMinInstLength();
                    address += advance;
                    break;
                case 9: // DW_LNS_fixed_advance_pc
                    // The operand is a plain 2-byte value and is not scaled by minInstLength.
                    advance = reader.readUnsignedShort();
                    address += advance;
                    break;
                case 5: // DW_LNS_set_column
                    // Operands of opcodes whose effect is not kept are still read, so the reader
                    // stays lined up on the next opcode.
                    LebReader.readUnsignedLeb128(reader);
                    break;
                case 6: // DW_LNS_negate_stmt
                    isStatement = !isStatement;
                    break;
                case 7: // DW_LNS_set_basic_block
                    break;
                case 10: // DW_LNS_set_prologue_end
                    break;
                case 11: // DW_LNS_set_epilogue_begin
                    break;
                case 12: // DW_LNS_set_isa
                    LebReader.readUnsignedLeb128(reader);
                    break;
                default:
                    DebugLog.error("Faile to standard opcode of debug line for code: %x", opcode);
                    return false;
            }
        } catch (IOException e) {
            DebugLog.exception(e);
            return false;
        }

        return true;
    }

    private synchronized boolean applyExtendedOpcode() {
        try {
            // operand length, not needed
            LebReader.readUnsignedLeb128(reader);

            long exOpcode = reader.readUnsignedByte();

            switch ((int) exOpcode) {
                case 1: // DW_LNE_end_sequence
                    // Ends the sequence by resetting the registers; no row is emitted here.
                    reset();
                    break;
                case 2: // DW_LNE_set_address
                    // The operand width follows addressBits, which is why getLines refuses to run
                    // while it is 0.
                    if (32 == addressBits) {
                        address = reader.readUInt32();
                    } else if (64 == addressBits) {
                        address = reader.readLong();
                    } else {
                        DebugLog.warn("Address bits error");
                        return false;
                    }
                    break;
                case 3: // DW_LNE_define_file
                    // This FileEntry reads the whole name itself. readFileEntries works
                    // differently, because it takes the first byte before building its entries.
                    FileEntry entry = new FileEntry(reader);
                    header.getFileEntries().add(entry);
                    break;
                case 4: // DW_LNE_set_discriminator
                    LebReader.readUnsignedLeb128(reader);
                    break;
                default:
                    DebugLog.error("Faile to extended opcode of debug line for code: %x", exOpcode);
                    return false;
            }
        } catch (IOException e) {
            DebugLog.exception(e);
            return false;
        }

        return true;
    }

    private synchronized void addRow() {
        LineRow row = new LineRow();

        // An out-of-range fileIndex makes Vector.get throw, and that exception is not caught on
        // the way out of getLines.
        String fileName = header.getFileName(fileIndex);

        if (!rows.isEmpty()) {
            LineRow lastRow = rows.lastElement();

            if (lastRow.getFileName().equals(fileName) && lastRow.getAddress() == address) {
                if (lastRow.getLine() != line) {
                    if (0 == lastRow.getLine()) {
                        lastRow.setLine(line);
                    } else {
                        lastRow.setEndLine(line);
                    }
                }
                return;
            } else if (lastRow.getAddress() == address) {
                lastRow.setAddress(address);
                lastRow.setLine(line);
                lastRow.setFileName(fileName);
                return;
            }
        }

        row.setAddress(address);
        row.setLine(line);
        row.setFileName(fileName);

        rows.add(row);
    }

    /**
     * Parses the fields of the unit header in the fixed DWARF 2 to 4 order. parseHeader chains
     * them and stops at the first failure, leaving the reader at the first opcode.
     */
    public static final class LineProgramHeader {
        private ByteReader reader             = null;
        private long       offsetSize         = 0;
        private long       unitLength         = 0;
        private long       version            = 2;
        private long       minInstLength      = 0;
        private byte       lineBase           = 0;
        private long       lineRange          = 0;
        private long       opcodeBase         = 0;
        private byte[]     standardOpcodeLengths = null;

        private Vector<StringBuffer> includeDirs = new Vector<StringBuffer>();
        private Vector<FileEntry> fileEntries = new Vector<FileEntry>();

        public LineProgramHeader(ByteReader reader) {
            setReader(reader);
        }

        private synchronized boolean readUnitLength() {
            try {
                unitLength = reader.readInt();
                // readInt is signed, so the escape value 0xffffffff reads as -1 and marks the
                // 64-bit format, whose real length is in the following 8 bytes. offsetSize is
                // stored in bits.
                if (-1 == unitLength) { // 0xffffffff, there are Dwarf64 Format, use 8 bytes
                    offsetSize = 64;
                    unitLength = reader.readLong();
                } else {
                    offsetSize = 32L;
                }

                reader.resetReadCount();

                return true;
            } catch (IOException e) {
                DebugLog.exception(e);
                return false;
            }
        }

        private synchronized boolean readVersion() {
            try {
                version = reader.readUnsignedShort();
            } catch (IOException e) {
                DebugLog.exception(e);
                return false;
            }

            // Version 5 lays out the header and its file tables otherwise; like the info
            // section's units, it is not read.
            if (version > 4) {
                DebugLog.error("Unsupported DWARF version %d", version);
                return false;
            }

            return true;
        }

        private synchronized boolean skipHeaderLength() {
            try {
                // The program is reached by reading each header field in turn, not by jumping
                // ahead by this length.
                if (32 == offsetSize) {
                    reader.readInt(); // skip 4 bytes
                } else if (64 == offsetSize) {
                    reader.readLong(); // skip 8 bytes
                }
            } catch (IOException e) {
                DebugLog.exception(e);
                return false;
            }

            return true;
        }

        private synchronized boolean readMinInstLength() {
            try {
                minInstLength = reader.readUnsignedByte();
            } catch (IOException e) {
                DebugLog.exception(e);
                return false;
            }

            return true;
        }

        /**
         * Only version 4 headers carry this byte; parseHeader calls it only for that version.
         */
        private synchronized boolean readMaxOps() {
            try {
                reader.readUnsignedByte();
            } catch (IOException e) {
                DebugLog.exception(e);
                return false;
            }

            return true;
        }

        private synchronized boolean skipDefaultIsStmt() {
            try {
                reader.readUnsignedByte();
            } catch (IOException e) {
                DebugLog.exception(e);
                return false;
            }

            return true;
        }

        private synchronized boolean readLineBase() {
            try {
                lineBase = reader.readByte();
            } catch (IOException e) {
                DebugLog.exception(e);
                return false;
            }

            return true;
        }

        private synchronized boolean readLineRange() {
            try {
                lineRange = reader.readUnsignedByte();
            } catch (IOException e) {
                DebugLog.exception(e);
                return false;
            }

            return true;
        }

        private synchronized boolean readOpcodeBase() {
            try {
                opcodeBase = reader.readUnsignedByte();
            } catch (IOException e) {
                DebugLog.exception(e);
                return false;
            }

            // An opcodeBase of 0 would give readOpcodeLengths a negative array size, so it is
            // refused here.
            if (opcodeBase <= 0) {
                DebugLog.error("Failed to parse opcode base: opcodeBase is less than 1");
                return false;
            }

            return true;
        }

        private synchronized boolean readOpcodeLengths() {
            // Holds one byte per standard opcode from 1 to opcodeBase - 1; for example, base 13
            // gives 12 bytes.
            standardOpcodeLengths = new byte[(int) (opcodeBase - 1)];
            return reader.readFully(standardOpcodeLengths);
        }

        /**
         * The directory list is a run of NUL-terminated strings that ends with an empty one. Each
         * byte becomes one char, with no charset decoding.
         */
        private synchronized boolean readIncludeDirs() {
            // Index 0 stands for the current directory "."
            includeDirs.add(new StringBuffer("."));

            char ch = 0;
            try {
                while (true) {
                    ch = (char) reader.readByte();
                    if (ch == 0)  {
                        break;
                    }

                    StringBuffer incldir = new StringBuffer();
                    while (ch != 0) {
                         incldir.append(ch);
                         ch = (char) reader.readByte();
                    }

                    includeDirs.add(incldir);
                }
            } catch (IOException e) {
                DebugLog.exception(e);
                return false;
            }

            return true;
        }

        private synchronized boolean readFileEntries() {
            // Index 0 is a placeholder entry named "."
            FileEntry fileEntry = new FileEntry(new StringBuffer("."));
            fileEntries.add(fileEntry);

            char ch = 0;
            try {
                while (true) {
                    // A non-zero byte here is already the first character of the file name.
                    // FileEntry reads the rest, and the byte is put back at the front of the name
                    // below.
                    ch = (char) reader.readByte();
                    if (ch== 0)  {
                        break;
                    }

                    fileEntry = new FileEntry(reader);
                    fileEntry.name.insert(0, ch);
                    fileEntries.add(fileEntry);
                }
            } catch (IOException e) {
                DebugLog.exception(e);
                return false;
            }

            return true;
        }

        private synchronized void setReader(ByteReader reader) {
            this.reader = reader;
        }

        public final boolean parseHeader() {
            if (reader == null) {
                return false;
            }

            if (!readUnitLength()) {
                return false;
            }

            if (!readVersion()) {
                return false;
            }

            if (!skipHeaderLength()) {
                return false;
            }

            if (!readMinInstLength()) {
                return false;
            }

            if (4 == version) {
                if (!readMaxOps()) {
                    return false;
                }
            }

            if (!skipDefaultIsStmt()) {
                return false;
            }

            if (!readLineBase()) {
                return false;
            }

            if (!readLineRange()) {
                return false;
            }

            if (!readOpcodeBase()) {
                return false;
            }

            if (!readOpcodeLengths()) {
                return false;
            }

            if (!readIncludeDirs()) {
                return false;
            }

            if (!readFileEntries()) {
                return false;
            }

            return true;
        }

        public final long getUnitLength() {
            return unitLength;
        }

        public final long getMinInstLength() {
            return minInstLength;
        }

        public final byte getLineBase() {
            return lineBase;
        }

        public final long getLineRange() {
            return lineRange;
        }

        public final long getOpcodeBase() {
            return opcodeBase;
        }

        public final Vector<FileEntry> getFileEntries() {
            return fileEntries;
        }

        /**
         * Joins the directory and the name with "/". For example, dirIndex 1 holding "src" and the
         * name "main.c" give "src/main.c", and dirIndex 0 gives "./main.c". An index outside
         * either list makes Vector.get throw.
         */
        public final String getFileName(long fileIndex) {
            FileEntry fileEntry = fileEntries.get((int) fileIndex);
            String name = fileEntry.getName();
            long dirIndex = fileEntry.getDirIndex();
            String dir = includeDirs.get((int) dirIndex).toString();
            return new StringBuilder(dir).append("/").append(name).toString();
        }
    }

    /**
     * A file-table entry: a NUL-terminated name followed by the directory index, modification time
     * and length, all read as unsigned LEB128 values. Only the first of the three is kept.
     */
    static final class FileEntry {
        private StringBuffer name     = new StringBuffer();
        private long         dirIndex = 0;

        public FileEntry(ByteReader reader) {
            readEntry(reader);
        }

        public FileEntry(StringBuffer name) {
            this.name = name;
        }

        /**
         * The constructor ignores this result, so a read failure leaves an entry with only part of
         * its name and a directory index of 0.
         */
        private boolean readEntry(ByteReader reader) {
            try {
                char ch = 0;
                while (true) {
                    ch = (char) reader.readByte();
                    if (ch == 0) {
                        break;
                    }
                    name.append(ch);
                }
                dirIndex = LebReader.readUnsignedLeb128(reader);
                LebReader.readUnsignedLeb128(reader);
                LebReader.readUnsignedLeb128(reader);
            } catch (Exception e) {
                DebugLog.exception(e);
                return false;
            }

            return true;
        }

        public final String getName() {
            return name.toString();
        }

        public final long getDirIndex() {
            return dirIndex;
        }
    }

    /**
     * One emitted row; -1 marks a field that was never set.
     */
    public static final class LineRow {
        private long   address  = -1;
        private long   line     = -1;
        private long   endLine  = -1;
        private String fileName = null;

        public final synchronized void setAddress(long address) {
            this.address = address;
        }

        public final synchronized void setLine(long line) {
            this.line = line;
        }

        public final synchronized void setEndLine(long endLine) {
            if (0 == endLine) {
                return;
            }

            if (endLine < line) {
                this.endLine = line;
                this.line = endLine;
            } else {
                this.endLine = endLine;
            }
        }

        public final synchronized void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public final synchronized long getAddress() {
            return address;
        }

        public final synchronized long getLine() {
            return line;
        }

        public final synchronized long getEndLine() {
            return endLine;
        }

        public final synchronized String getFileName() {
            return fileName;
        }
    }
}
