package com.tencent.bugly.symtabtool.proguard;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The __debug_info section (DWARF 2-4), read one compile unit at a time. A unit's DIEs come in
 * file order, keyed by their offset in the section; references are turned into that same base.
 */
final class InfoSection
{
    /**
     * One DIE. Attribute values are text: numbers (addresses, data, flags, references, section
     * offsets, strp offsets) in hex, DW_FORM_string as the string itself; blocks are left out.
     */
    static final class DieEntry
    {
        private final long tag;
        private final int index;
        private final Map<Long, String> attributes = new HashMap<>();

        DieEntry(long tag, int index)
        {
            this.tag = tag;
            this.index = index;
        }

        String getAttribute(long attribute)
        {
            return attributes.get(attribute);
        }

        long getTag()
        {
            return tag;
        }

        int getIndex()
        {
            return index;
        }
    }

    private final String path;
    private final long offset;
    private final long size;
    private ByteReader reader = null;
    private long nextUnitOffset = 0;
    private long addressSize = 0;
    private long compileUnitOffset = 0;

    InfoSection(String path, long offset, long size)
    {
        this.path = path;
        this.offset = offset;
        this.size = size;
    }

    long getAddressSize()
    {
        return addressSize;
    }

    // the key of the top DIE of the unit read last
    long getCompileUnitOffset()
    {
        return compileUnitOffset;
    }

    // the unit after the one read last; null at the end of the section or on an error
    Map<Long, DieEntry> readNextDieTable(AbbrevSection abbrevSection)
    {
        return readDieTable(abbrevSection, nextUnitOffset);
    }

    // the DIEs of the unit at unitOffset in the section; null at its end or on an error
    Map<Long, DieEntry> readDieTable(AbbrevSection abbrevSection, long unitOffset)
    {
        if (unitOffset < 0 || unitOffset >= size)
            return null;
        try {
            if (null == reader)
                reader = new ByteReader(path);
            reader.seek(offset + unitOffset);
            long length = reader.readUInt32();
            int offsetSize = 4;
            if (0xffffffffL == length) {
                length = reader.readUInt64();
                offsetSize = 8;
            }
            long unitEnd = reader.getPosition() + length;
            int version = reader.readUnsignedShort();
            if (version < 2 || version > 4) {
                DebugLog.error("Unsupported DWARF version %d", version);
                return null;
            }
            long abbrevOffset = 8 == offsetSize ? reader.readUInt64() : reader.readUInt32();
            addressSize = reader.readUnsignedByte();
            Map<Long, AbbrevSection.Abbrev> abbrevs = abbrevSection.getTable(abbrevOffset);
            if (null == abbrevs)
                return null;
            nextUnitOffset = unitEnd - offset;
            compileUnitOffset = reader.getPosition() - offset;

            Map<Long, DieEntry> dies = new LinkedHashMap<>();
            int index = 0;
            while (reader.getPosition() < unitEnd) {
                long dieOffset = reader.getPosition() - offset;
                long code = LebReader.readUnsignedLeb128(reader);
                if (0 == code)
                    continue;
                AbbrevSection.Abbrev abbrev = abbrevs.get(code);
                if (null == abbrev) {
                    DebugLog.error("Unknown abbrev code %d at %x", code, dieOffset);
                    return null;
                }
                DieEntry die = new DieEntry(abbrev.tag, index++);
                for (int i = 0; i < abbrev.specs.length; i += 2) {
                    String value = readValue(abbrev.specs[i + 1], unitOffset, offsetSize, version);
                    if (null != value)
                        die.attributes.put(abbrev.specs[i], value);
                }
                dies.put(dieOffset, die);
            }
            return dies;
        } catch (IOException | IllegalArgumentException e) {
            DebugLog.exception(e);
            return null;
        }
    }

    // reads one attribute value of the form; null for a block, which is skipped
    private String readValue(long form, long unitOffset, int offsetSize, int version) throws IOException
    {
        switch ((int) form) {
            case 0x01: // addr
                return hex(readSized((int) addressSize));
            case 0x0b: // data1
            case 0x0c: // flag
                return hex(reader.readUnsignedByte());
            case 0x05: // data2
                return hex(reader.readUnsignedShort());
            case 0x06: // data4
                return hex(reader.readUInt32());
            case 0x07: // data8
            case 0x20: // ref_sig8
                return hex(reader.readUInt64());
            case 0x0d: // sdata
                return hex(LebReader.readSignedLeb128(reader));
            case 0x0f: // udata
                return hex(LebReader.readUnsignedLeb128(reader));
            case 0x0e: // strp
            case 0x17: // sec_offset
                return hex(readSized(offsetSize));
            case 0x10: // ref_addr: address-sized in version 2
                return hex(readSized(2 == version ? (int) addressSize : offsetSize));
            case 0x11: // ref1
                return hex(unitOffset + reader.readUnsignedByte());
            case 0x12: // ref2
                return hex(unitOffset + reader.readUnsignedShort());
            case 0x13: // ref4
                return hex(unitOffset + reader.readUInt32());
            case 0x14: // ref8
                return hex(unitOffset + reader.readUInt64());
            case 0x15: // ref_udata
                return hex(unitOffset + LebReader.readUnsignedLeb128(reader));
            case 0x19: // flag_present
                return "1";
            case 0x08: // string
                StringBuilder builder = new StringBuilder();
                for (byte b = reader.readByte(); 0 != b; b = reader.readByte())
                    builder.append((char) b);
                return builder.toString();
            case 0x0a: // block1
                reader.skip(reader.readUnsignedByte());
                return null;
            case 0x03: // block2
                reader.skip(reader.readUnsignedShort());
                return null;
            case 0x04: // block4
                reader.skip(reader.readUInt32());
                return null;
            case 0x09: // block
            case 0x18: // exprloc
                reader.skip(LebReader.readUnsignedLeb128(reader));
                return null;
            case 0x16: // indirect
                return readValue(LebReader.readUnsignedLeb128(reader), unitOffset, offsetSize, version);
            default:
                throw new IllegalArgumentException("Unknown DWARF form 0x" + Long.toHexString(form));
        }
    }

    private long readSized(int byteCount) throws IOException
    {
        return 8 == byteCount ? reader.readUInt64() : 2 == byteCount ? reader.readUnsignedShort() : reader.readUInt32();
    }

    private static String hex(long value)
    {
        return Long.toHexString(value);
    }

    void close()
    {
        if (null != reader)
            reader.close();
        reader = null;
    }
}
