/*
 * Carries the file path and the offset and size of each of the five DWARF sections (abbrev, info,
 * line, str, ranges) of one slice, set and read through plain accessors with no checks; each pair
 * has the same shape as the path, offset and size that AbbrevSection and InfoSection take.
 */
package com.tencent.bugly.symtabtool.proguard;

/**
 * Where the DWARF sections of one slice lie in the file: absolute offsets and sizes. A section
 * that is absent keeps 0.
 */
final class DwarfInfo
{
    /**
     * Stays null until setFilePath is called.
     */
    private String filePath = null;
    /**
     * Offsets are absolute in the file, so a section reader seeks to the section offset plus its
     * own position, as AbbrevSection does with offset + tableOffset.
     */
    private long abbrevOffset, abbrevSize, infoOffset, infoSize, lineOffset, lineSize;
    /**
     * A size of 0 marks an absent section; AbbrevSection.getTable then returns null for any
     * offset, since every tableOffset is either negative or at least 0 == size.
     */
    private long strOffset, strSize, rangesOffset, rangesSize;

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public long getAbbrevOffset() { return abbrevOffset; }
    public void setAbbrevOffset(long offset) { abbrevOffset = offset; }
    public long getAbbrevSize() { return abbrevSize; }
    public void setAbbrevSize(long size) { abbrevSize = size; }
    public long getInfoOffset() { return infoOffset; }
    public void setInfoOffset(long offset) { infoOffset = offset; }
    public long getInfoSize() { return infoSize; }
    public void setInfoSize(long size) { infoSize = size; }
    public long getLineOffset() { return lineOffset; }
    public void setLineOffset(long offset) { lineOffset = offset; }
    public long getLineSize() { return lineSize; }
    public void setLineSize(long size) { lineSize = size; }
    public long getStrOffset() { return strOffset; }
    public void setStrOffset(long offset) { strOffset = offset; }
    public long getStrSize() { return strSize; }
    public void setStrSize(long size) { strSize = size; }
    public long getRangesOffset() { return rangesOffset; }
    public void setRangesOffset(long offset) { rangesOffset = offset; }
    public long getRangesSize() { return rangesSize; }
    public void setRangesSize(long size) { rangesSize = size; }
}
