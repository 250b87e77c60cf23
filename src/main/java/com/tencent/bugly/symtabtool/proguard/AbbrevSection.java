package com.tencent.bugly.symtabtool.proguard;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The __debug_abbrev section. Each table (at a unit's abbrev offset) holds entries of ULEB code,
 * ULEB tag, a children byte and (ULEB attribute, ULEB form) pairs ending in (0, 0); code 0 ends
 * the table. Tables are read once and kept.
 */
final class AbbrevSection
{
    static final class Abbrev
    {
        long tag;
        long[] specs; // attribute, form, attribute, form, ...
    }

    private final String path;
    private final long offset;
    private final long size;
    private final Map<Long, Map<Long, Abbrev>> tables = new HashMap<>();

    AbbrevSection(String path, long offset, long size)
    {
        this.path = path;
        this.offset = offset;
        this.size = size;
    }

    // the table at tableOffset in the section, by code; null on a read error
    Map<Long, Abbrev> getTable(long tableOffset)
    {
        Map<Long, Abbrev> table = tables.get(tableOffset);
        if (null != table || tableOffset < 0 || tableOffset >= size)
            return table;
        ByteReader reader = null;
        try {
            reader = new ByteReader(path);
            reader.seek(offset + tableOffset);
            table = new HashMap<>();
            long code;
            while (0 != (code = LebReader.readUnsignedLeb128(reader))) {
                Abbrev abbrev = new Abbrev();
                abbrev.tag = LebReader.readUnsignedLeb128(reader);
                reader.readUnsignedByte();
                long[] pairs = new long[16];
                int count = 0;
                while (true) {
                    long attribute = LebReader.readUnsignedLeb128(reader);
                    long form = LebReader.readUnsignedLeb128(reader);
                    if (0 == attribute && 0 == form)
                        break;
                    if (count + 2 > pairs.length)
                        pairs = Arrays.copyOf(pairs, pairs.length * 2);
                    pairs[count++] = attribute;
                    pairs[count++] = form;
                }
                abbrev.specs = Arrays.copyOf(pairs, count);
                table.put(code, abbrev);
            }
            tables.put(tableOffset, table);
            return table;
        } catch (IOException e) {
            DebugLog.exception(e);
            return null;
        } finally {
            if (null != reader)
                reader.close();
        }
    }
}
