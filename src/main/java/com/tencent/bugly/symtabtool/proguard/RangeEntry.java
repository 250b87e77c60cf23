/*
 * Holds one address interval with its labels and answers point and interval tests against it;
 * every test treats the start as inclusive and the end as exclusive.
 */
package com.tencent.bugly.symtabtool.proguard;

/**
 * A half-open address range [start, end) of a DIE, with its name, its index in the unit and, for
 * an inlined call, the inlined name and the call site.
 */
class RangeEntry
{
    private long startAddress = 0;
    private long endAddress = 0;
    private String name = null;
    private int index = 0;
    private String inlinedName = null;
    private String callFile = null;
    /**
     * -1 means no call line has been set.
     */
    private long callLine = -1;

    public long getStartAddress() { return startAddress; }
    public void setStartAddress(long startAddress) { this.startAddress = startAddress; }
    public long getEndAddress() { return endAddress; }
    public void setEndAddress(long endAddress) { this.endAddress = endAddress; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public String getInlinedName() { return inlinedName; }
    public void setInlinedName(String inlinedName) { this.inlinedName = inlinedName; }
    public String getCallFile() { return callFile; }
    public void setCallFile(String callFile) { this.callFile = callFile; }
    public long getCallLine() { return callLine; }
    public void setCallLine(long callLine) { this.callLine = callLine; }

    public boolean contains(long address)
    {
        // Example: for [0x100, 0x200), 0x100 and 0x1ff are inside but 0x200 is not.
        return startAddress <= address && address < endAddress;
    }

    public boolean startsAfter(long address)
    {
        // Because the start is inclusive, a range starting exactly at address does not start after
        // it.
        return startAddress > address;
    }

    public boolean endsBefore(long address)
    {
        // A range ending at 0x200 ends before 0x200, since the end itself is outside the range.
        return endAddress <= address;
    }

    public boolean overlaps(RangeEntry other)
    {
        // Strict comparisons mean ranges that only touch, such as [0, 10) and [10, 20), do not
        // overlap.
        return other.startAddress < endAddress && other.endAddress > startAddress;
    }
}
