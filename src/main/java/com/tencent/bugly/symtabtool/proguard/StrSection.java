package com.tencent.bugly.symtabtool.proguard;

/**
 * The __debug_str section: NUL-terminated strings looked up by their offset in the section.
 */
final class StrSection
{
    private StringTable table;

    StrSection(String path, long offset, long size)
    {
        table = new StringTable(path, offset, size);
    }

    // null when the offset lies outside the section
    String getString(long offset)
    {
        return null == table ? null : table.readString(offset);
    }

    void close()
    {
        table = null;
    }
}
