package com.tencent.bugly.symtabtool.proguard;

/**
 * A symtab symbol: its name and the address range up to the next symbol of its section.
 */
final class SectionSymbol extends RangeEntry
{
}
