package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.proguard.DebugLineParser.LineRow;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

/**
 * Builds a SymbolTable from the DWARF sections of one file. Instances are created only inside
 * parseSymbolTable and are released there on every path.
 */
public final class SymtabParser
{
    private String filePath; //DebugSymbol file path

    private long addressBits; //Address bits, 32 or 64

    private AbbrevSection abbrevSection; //Abbrev section parser
    private InfoSection infoSection; //Info section parser

    private StrSection strSection; //string section parser

    private DebugLineParser lineSection; //Debug line parser

    private RangesSection rangesSection; //Debug ranges parser

    private SymtabParser()
    {
        this.filePath = null;
        this.addressBits = 0;

        this.abbrevSection = null;
        this.infoSection = null;

        this.strSection = null;

        this.lineSection = null;

        this.rangesSection = null;
    }

    /**
     * Set the debug symbol file path
     *
     * @param filePath The file path
     * @return boolean true if success
     */
    private synchronized boolean setFilePath(String filePath)
    {
        if (null == filePath) {
            return false;
        }

        this.filePath = filePath;
        return true;
    }

    /**
     * Initialize abbrev section parser
     *
     * @param offset Offset of section begin
     * @param size     Section size
     * @return boolean true if success
     */
    private synchronized boolean initAbbrev(long offset, long size)
    {
        // Rejects a negative offset or an empty section, so parseSymbolTable stops before any
        // reader is built on it.
        if (offset < 0 || size <= 0) {
            DebugLog.error("Not a valid debug_abbrev section");
            return false;
        }

        this.abbrevSection = new AbbrevSection(this.filePath, offset, size);
        return true;
    }

    /**
     * Initialize debug_info section parser
     *
     * @param offset Offset of section begin
     * @param size     Section size
     * @return boolean true if success
     */
    private synchronized boolean initInfo(long offset, long size)
    {
        if (offset < 0 || size <= 0) {
            DebugLog.error("Not a valid debug_info section");
            return false;
        }

        this.infoSection = new InfoSection(this.filePath, offset, size);
        return true;
    }

    /**
     * Initialize debug_str section parser
     *
     * @param offset Offset of section begin
     * @param size     Section size
     * @return boolean true if success
     */
    private synchronized boolean initStr(long offset, long size)
    {
        if (offset < 0 || size <= 0) {
            DebugLog.error("Not a valid debug_str section");
            return false;
        }

        this.strSection = new StrSection(this.filePath, offset, size);
        return true;
    }

    /**
     * Initialize debug_line section parser
     *
     * @param offset Offset of section begin
     * @param size     Section size
     * @return boolean true if success
     */
    private synchronized boolean initLine(long offset, long size)
    {
        if (offset < 0 || size <= 0) {
            DebugLog.error("Not a valid debug_line section");
            return false;
        }

        this.lineSection = new DebugLineParser(this.filePath, offset, size);
        return true;
    }

    /**
     * Initialize debug_ranges section parser
     *
     * @param offset Offset of section begin
     * @param size     Section size
     * @return boolean true if success
     */
    private synchronized boolean initRanges(long offset, long size)
    {
        // Unlike the other sections, debug_ranges is optional, so a missing one returns false
        // without logging and parseSymbolTable ignores the result.
        if (offset < 0 || size <= 0) {
            return false;
        }

        this.rangesSection = new RangesSection(this.filePath, offset, size);
        return true;
    }

    /**
     * Set address bits
     *
     * @param addressBytesCount 4, 8, 32 or 64
     * @return boolean true if success
     */
    private synchronized boolean setAddressBits(long addressBytesCount)
    {
        // Accepts either a byte count or a bit count, so 8 and 64 both give 64. Any other value
        // leaves addressBits unchanged and fails.
        switch ((int) addressBytesCount) {
            case 8:
            case 64:
                this.addressBits = 64;
                return true;
            case 4:
            case 32:
                this.addressBits = 32;
                return true;
            default:
                DebugLog.warn("Address bits error");
                return false;
        }
    }

    /**
     * Get DIE name
     *
     * @param dieTable Debug info table
     * @param die      DIE entry
     * @param detected DIES which was detected
     * @return name if success
     */
    private String resolveDieName(Map<Long, InfoSection.DieEntry> dieTable, InfoSection.DieEntry die, HashSet<InfoSection.DieEntry> detected)
    {
        // Follows DW_AT_specification, then DW_AT_abstract_origin, from DIE to DIE until one
        // carries DW_AT_name. Returns null if the chain ends without a name, points to an offset
        // missing from the table or back to the same DIE, or revisits a DIE recorded in detected.
        String nameStr = null;
        while (null == nameStr) {
            nameStr = die.getAttribute(3L); //DW_AT_name
            if (null != nameStr) {
                //Prefer the linkage name when the DIE has one
                String linkageNameStr = die.getAttribute(8199L); //DW_AT_MIPS_linkage_name
                if (null != linkageNameStr) {
                    nameStr = linkageNameStr;
                }
                break;
            }

            String refDieOffsetStr = die.getAttribute(71L); //DW_AT_specification
            if (null == refDieOffsetStr) {
                refDieOffsetStr = die.getAttribute(49L); //DW_AT_abstract_origin
            }

            if (null == refDieOffsetStr) {
                return null;
            }

            // Attribute values are hex strings, and dieTable is keyed by the referenced DIE
            // offset.
            long refDieOffset = Long.parseLong(refDieOffsetStr, 16);
            InfoSection.DieEntry refDie = dieTable.get(refDieOffset);
            if (null == refDie || refDie == die) {
                return null;
            }

            if (detected.contains(refDie)) {
                return null;
            }

            detected.add(refDie);
            die = refDie;
        }

        try {
            // A name that parses as hex is treated as a debug_str offset and replaced when the
            // lookup succeeds. Otherwise the attribute text is kept as the name.
            long strOffset = Long.parseLong(nameStr, 16);
            String strTmp = this.strSection.getString(strOffset);
            if (null != strTmp) {
                nameStr = strTmp;
            }
        } catch (NumberFormatException e) {
            //Not a string table offset, keep the name as it is
        }

        return nameStr;
    }

    /**
     * Collect RangeEntries which range table referenced
     *
     * @param dieTable       Debug info table
     * @param die            DIE entry
     * @param subprogramName Name of the enclosing subprogram
     * @return Vector of range entry if success
     */
    private synchronized Vector<RangeEntry> collectRanges(Map<Long, InfoSection.DieEntry> dieTable, InfoSection.DieEntry die, String subprogramName)
    {
        String nameStr;
        String callFile;
        String callLineStr;
        long callLine;

        // A null return here makes collectSymbols fall back to parseSymbol for the same DIE.
        String entryPcStr = die.getAttribute(82L); //DW_AT_entry_pc
        if (null == entryPcStr) {
            return null;
        }

        if (entryPcStr.equals("0")) {
            return null; //Not use range table
        }

        if (null == this.rangesSection) {
            DebugLog.error("DebugRangesParser uninitialized");
            return null;
        }

        String rangesTableOffsetStr = die.getAttribute(85L); //DW_AT_ranges
        if (null == rangesTableOffsetStr) {
            return null;
        }

        nameStr = null;
        callFile = null;
        callLine = -1;

        long rangesTableOffset = Long.parseLong(rangesTableOffsetStr, 16);

        Vector<RangesSection.RangeItem> rangeItems = this.rangesSection.getRanges(rangesTableOffset);
        if (null == rangeItems) {
            DebugLog.warn("Faile to get ranges table");
            return null;
        }

        nameStr = resolveDieName(dieTable, die, new HashSet<>());
        if (null == nameStr) {
            return null;
        }

        callLineStr = null;
        // subprogramName is set only after a subprogram has been seen in this unit, so inlined
        // subroutines before any subprogram keep their own name.
        if ((29L == die.getTag()) && (subprogramName != null)) { //DW_TAG_inlined_subroutine
            callLineStr = die.getAttribute(89L); //DW_AT_call_line
            callLine = null == callLineStr ? 0 : Long.parseLong(callLineStr, 16); // no DW_AT_call_line: line 0
            String callFileIdxStr = die.getAttribute(88L); //DW_AT_call_file
            long fileIndex = Long.parseLong(callFileIdxStr, 16);
            // The call-file index is narrowed to int before the lookup in the line program's file
            // table.
            callFile = this.lineSection.getFileName((int) fileIndex);
            if (null == callFile) {
                callFile = null;
                callLine = -1;
                callLineStr = null;
            } else {
                //Keep the inlined name, the entry is named after the caller
                callLineStr = nameStr;
                nameStr = subprogramName;
            }
        }

        Vector<RangeEntry> rangeItemVector = new Vector<>();
        // Every range item gets the same name, inline data and DIE index, so the sort in
        // collectSymbols keeps them grouped on equal starts.
        for (RangesSection.RangeItem item : rangeItems) {
            RangeEntry rangeItem = new RangeEntry();
            rangeItem.setStartAddress(item.getStartAddress());
            rangeItem.setEndAddress(item.getEndAddress());
            rangeItem.setName(nameStr);
            rangeItem.setIndex(die.getIndex());
            if (null != callLineStr && callFile != null) {
                rangeItem.setInlinedName(callLineStr);
                rangeItem.setCallFile(callFile);
                rangeItem.setCallLine(callLine);
            }

            rangeItemVector.add(rangeItem);
        }

        return rangeItemVector;
    }

    /**
     * Parse one symbol from DIE
     *
     * @param dieTable       Debug info table
     * @param die            DIE entry
     * @param subprogramName Name of the enclosing subprogram
     * @return Range entry of the symbol
     */
    private synchronized RangeEntry parseSymbol(Map<Long, InfoSection.DieEntry> dieTable, InfoSection.DieEntry die, String subprogramName)
    {
        long startAddress;
        long endAddress;

        String lowStr;
        String highStr;
        String dieName;

        String callLineStr;
        long callLine;
        String callFileIdxStr;
        String callFileName;

        RangeEntry symbolRangeEntry = new RangeEntry();

        dieName = null;
        callLine = 0;

        // Both DW_AT_low_pc and DW_AT_high_pc are required. A DIE lacking either yields no symbol.
        lowStr = die.getAttribute(17L); //DW_AT_low_pc
        if (null == lowStr) {
            return null;
        }

        startAddress = Long.parseLong(lowStr, 16);

        highStr = die.getAttribute(18L); //DW_AT_high_pc
        if (null == highStr) {
            return null;
        }

        endAddress = Long.parseLong(highStr, 16);

        if (51460 == startAddress && 6 == endAddress) {
            endAddress = 0x06;
        }

        // When the high value is below the low one it is taken as a length. For example, low
        // 0x1000 and high 0x40 give end 0x1040.
        if (endAddress < startAddress) {
            //High pc is given as a length from low pc
            endAddress += startAddress;
        }

        symbolRangeEntry.setStartAddress(startAddress);
        symbolRangeEntry.setEndAddress(endAddress);

        dieName = resolveDieName(dieTable, die, new HashSet<>());
        if (null == dieName) {
            return null;
        }

        // For an inlined call whose file resolves, the entry is named after the enclosing
        // subprogram and the inlined name goes into the inlined-name field. If the file does not
        // resolve, the DIE keeps its own name and carries no call info.
        if ((29L == die.getTag()) && (subprogramName != null)) { //DW_TAG_inlined_subroutine
            callLineStr = die.getAttribute(89L); //DW_AT_call_line
            callLine = null == callLineStr ? 0 : Long.parseLong(callLineStr, 16); // no DW_AT_call_line: line 0
            callFileIdxStr = die.getAttribute(88L); //DW_AT_call_file
            long fileIndex = Long.parseLong(callFileIdxStr, 16);
            callFileName = this.lineSection.getFileName((int) fileIndex);
            if (null != callFileName) {
                symbolRangeEntry.setInlinedName(dieName);
                symbolRangeEntry.setCallFile(callFileName);
                symbolRangeEntry.setCallLine(callLine);
                dieName = subprogramName;
            }
        }

        symbolRangeEntry.setName(dieName);
        symbolRangeEntry.setIndex(die.getIndex());
        return symbolRangeEntry;
    }

    /**
     * Parse all symbols in compilation unit
     *
     * @param dieTable Debug info table
     * @return Vector of range entry
     */
    private Vector<RangeEntry> collectSymbols(Map<Long, InfoSection.DieEntry> dieTable)
    {
        Vector<RangeEntry> rangeItemVector = new Vector<>();

        Vector<RangeEntry> ranges;
        RangeEntry symbol;
        String subprogramName;

        // Holds the name of the latest subprogram in the current unit. Inlined subroutines that
        // follow are attributed to it, and it resets at each compile-unit DIE.
        subprogramName = null;

        // DIEs are visited in the map's iteration order, which decides which subprogram an inlined
        // subroutine is paired with.
        for (InfoSection.DieEntry die : dieTable.values()) {
            if (17L == die.getTag()) { //DW_TAG_compile_unit
                subprogramName = null;
                continue;
            }

            ranges = null;
            symbol = null;

            ranges = collectRanges(dieTable, die, subprogramName);
            if (null != ranges) {
                rangeItemVector.addAll(ranges);

            } else {
                symbol = parseSymbol(dieTable, die, subprogramName);

                if (null != symbol) {
                    if (!rangeItemVector.isEmpty()) {
                        RangeEntry lastSymbol = rangeItemVector.lastElement();
                        // Only the last added entry is checked. For example, foo [0x100,0x180)
                        // followed by foo [0x180,0x200) becomes a single foo [0x100,0x200). The
                        // continue also skips the subprogram-name update below.
                        if (lastSymbol.getName().equals(symbol.getName()) && lastSymbol.getEndAddress() == symbol.getStartAddress()) {
                            //Adjacent range of the same symbol, extend the recorded one
                            rangeItemVector.lastElement().setEndAddress(symbol.getEndAddress());
                            continue;
                        }
                    }

                    rangeItemVector.add(symbol);
                }
            }

            // A subprogram DIE becomes the enclosing name for later inlined subroutines, taking
            // its first range entry's name or its own symbol name.
            if (46L == die.getTag()) { //DW_TAG_subprogram
                if (null != ranges && ranges.size() > 0) {
                    subprogramName = ranges.get(0).getName();
                } else if (null != symbol) {
                    subprogramName = symbol.getName();
                }
            }
        }

        //Sort symbols
        Collections.sort(rangeItemVector, new Comparator<RangeEntry>() {

            @Override
            public int compare(RangeEntry left, RangeEntry right) {
                // Sorted by start address. Ties go to the lower DIE index first.
                if (left.getStartAddress() == right.getStartAddress()) {
                    return left.getIndex() - right.getIndex();
                }

                return Long.compare(left.getStartAddress(), right.getStartAddress());
            }
        });

        return rangeItemVector;
    }

    /**
     * Copy line information between Symbol and LineRow
     *
     * @param symbol Symbol to be copied
     * @param row    LineRow to be copied
     */
    private static void copyLineRow(Symbol symbol,
            LineRow row)
    {
        symbol.setStartAddress(row.getAddress());
        symbol.setFileName(row.getFileName());
        symbol.setLineNumber(row.getLine());
        // The row's end line is carried over. The end address is left for the caller to set.
        symbol.setLineEndNumber(row.getEndLine());
    }

    /**
     * Copy line information between Symbol and RangeEntry
     *
     * @param symbol Symbol to be copied
     * @param entry  RangeEntry to be copied
     */
    private static void copyLineInfo(Symbol symbol,
            RangeEntry entry)
    {
        symbol.setStartAddress(entry.getStartAddress());
        symbol.setEndAddress(entry.getEndAddress());
        symbol.setFunctionName(entry.getName());
        // copyLineInfo overwrites start address, file and line, so a symbol filled by copyLineRow
        // first keeps only the row's end line.
        symbol.setExtra(entry.getInlinedName());
        symbol.setFileName(entry.getCallFile());
        symbol.setLineNumber(entry.getCallLine());
    }

    /**
     * Merges the address-sorted line rows with the sorted range entries in one forward pass. i
     * walks rows and entryIndex walks entries, and each emitted Symbol carries line info, function
     * info or both.
     */
    private Vector<Symbol> mergeLines(Vector<LineRow> lineRows, Vector<RangeEntry> rangeEntries)
    {
        LineRow rowItem;
        LineRow rowNextItem;
        RangeEntry entry;

        Vector<Symbol> symbolVector = new Vector<>();
        Symbol symbol = null;

        int i = 0;
        int entryIndex = 0;
        int nextIndex = 0;
        int lastSubIndex = 0;

        for (i = 0; i < lineRows.size(); ++i) {
            rowItem = lineRows.elementAt(i);
            rowNextItem = null;
            nextIndex = i + 1;
            if (nextIndex < lineRows.size()) {
                rowNextItem = lineRows.elementAt(nextIndex);
            }

            symbol = new Symbol();
            // Once every range entry is consumed, the remaining rows become line-only symbols.
            if (entryIndex >= rangeEntries.size()) {
                //All symbols were retrieved
                copyLineRow(symbol, rowItem);
                symbolVector.add(symbol);
                continue;
            }

            entry = rangeEntries.elementAt(entryIndex);

            if (entry.startsAfter(rowItem.getAddress())) {
                //Current line lies before the symbol range
                copyLineRow(symbol, rowItem);
                symbolVector.add(symbol);

            } else if (entry.endsBefore(rowItem.getAddress())) {

                copyLineInfo(symbol, entry);
                symbolVector.add(symbol);
                // Emits the entry on its own, then moves to the next entry. The i-- makes the same
                // row be tried again against it.
                entryIndex++;
                i--;

            } else if (entry.contains(rowItem.getAddress())) {

                //Current line information may be located in multiple symbol range
                copyLineRow(symbol, rowItem);
                symbol.setFunctionName(entry.getName());

                symbol.setEndAddress(entry.getEndAddress());

                // The symbol ends at the next row when that row is still inside the entry.
                // Otherwise it ends at the entry end.
                if (null != rowNextItem && entry.contains(rowNextItem.getAddress())) {
                    symbol.setEndAddress(rowNextItem.getAddress());
                }

                //Walk the following entries related to the current one
                lastSubIndex = 0;
                boolean callInfoSet = false;
                // Scans the entries after entryIndex that overlap the current entry, which are
                // nested ranges such as inlined calls. Nested entries containing the row refine the
                // function name or the call info.
                int subIndex = entryIndex;
                while (true) {
                    subIndex += 1;

                    if (subIndex >= rangeEntries.size()) {
                        // When the scan runs off the end, subIndex is reset to entryIndex so the
                        // advance below moves by one.
                        subIndex = entryIndex;
                        break;
                    }

                    RangeEntry subEntry = rangeEntries.elementAt(subIndex);

                    if (!entry.overlaps(subEntry)) {
                        break;
                    }

                    if (!subEntry.contains(rowItem.getAddress())) {
                        // Within a contiguous run of nested entries containing the row, only the
                        // first inlined one sets file, line and extra. A non-containing entry
                        // starts a new run.
                        callInfoSet = false;
                        continue;
                    }

                    if (subEntry.getInlinedName() != null) {

                        if (!callInfoSet) {
                            if (!subEntry.getInlinedName().equals(symbol.getFunctionName())) {
                                symbol.setExtra(subEntry.getInlinedName());
                            }

                            symbol.setFileName(subEntry.getCallFile());
                            symbol.setLineNumber(subEntry.getCallLine());
                            callInfoSet = true;
                        }

                    } else {
                        symbol.setFunctionName(subEntry.getName());
                    }

                    if (null != rowNextItem && !subEntry.contains(rowNextItem.getAddress())) {
                        symbol.setEndAddress(subEntry.getEndAddress());
                    }

                    // Remembers the last entry that contributed. It stays 0 when none did, and
                    // that skips the follow-up loop.
                    lastSubIndex = subIndex;
                }

                symbolVector.add(symbol);

                if (lastSubIndex != 0 && null != rowNextItem) {
                    // Entries that start exactly at the symbol end and end before the next row
                    // each get their own symbol, built from this row and then overwritten by the
                    // entry's info.
                    while (true) {
                        lastSubIndex += 1;
                        if (lastSubIndex >= rangeEntries.size()) {
                            break;
                        }

                        RangeEntry tmpEntry = rangeEntries.elementAt(lastSubIndex);

                        if (tmpEntry.getStartAddress() != symbol.getEndAddress()) {
                            break;
                        }

                        if (!tmpEntry.endsBefore(rowNextItem.getAddress())) {
                            break;
                        }

                        symbol = new Symbol();

                        copyLineRow(symbol, rowItem);
                        copyLineInfo(symbol, tmpEntry);

                        symbolVector.add(symbol);
                    }
                }

                // entryIndex advances only when the next row leaves the current entry. It jumps
                // past the nested run to subIndex, the first non-overlapping entry, or moves by one
                // if the scan hit the end.
                if (null != rowNextItem && !entry.contains(rowNextItem.getAddress())) {
                    if (entryIndex == subIndex) {
                        entryIndex++;
                    } else {
                        entryIndex = subIndex;
                    }
                }
            }
        }

        return symbolVector;
    }

    /**
     * Remove duplicate symbol by symbol's start address
     *
     * @param seenAddresses Start addresses already recorded
     * @param symbolVector  Vector of symbol
     * @return Unique symbol vector
     */
    private static Vector<Symbol> dedupeByAddress(HashSet<Long> seenAddresses, Vector<Symbol> symbolVector)
    {
        Vector<Symbol> uniqueSymbols = new Vector<>();
        for (Symbol item : symbolVector) {
            // seenAddresses is shared across all compile units, so the first symbol seen at an
            // address wins for the whole file.
            if (!seenAddresses.contains(item.getStartAddress())) {
                seenAddresses.add(item.getStartAddress());
                uniqueSymbols.add(item);
            }
        }

        return uniqueSymbols;
    }

    /**
     * Parse debug symbol from MACH-O file
     *
     * @param dwInfo information of dwarf
     * @return SymbolTable if parse success
     */
    public static SymbolTable parseSymbolTable(DwarfInfo dwInfo)
    {
        SymbolTable symbolTable = null;
        SymtabParser parser = null;
        parser = new SymtabParser();

        do {
            //Set file path
            if (!parser.setFilePath(dwInfo.getFilePath())) {
                break;
            }

            //Init sections
            if (!parser.initAbbrev(dwInfo.getAbbrevOffset(), dwInfo.getAbbrevSize())) {
                break;
            }
            if (!parser.initInfo(dwInfo.getInfoOffset(), dwInfo.getInfoSize())) {
                break;
            }
            if (!parser.initLine(dwInfo.getLineOffset(), dwInfo.getLineSize())) {
                break;
            }
            if (!parser.initStr(dwInfo.getStrOffset(), dwInfo.getStrSize())) {
                break;
            }
            // The result is ignored: the ranges section is optional and rangesSection stays null
            // without it.
            parser.initRanges(dwInfo.getRangesOffset(), dwInfo.getRangesSize());

            //Check parameters
            if (null == parser.filePath) {
                break;
            }

            if (null == parser.abbrevSection) {
                break;
            }

            if (null == parser.infoSection) {
                break;
            }

            if (null == parser.strSection) {
                break;
            }

            if (null == parser.lineSection) {
                break;
            }

            //Sync address bits
            if ((32 != parser.lineSection.getAddressBits())
                    && (64 == parser.lineSection.getAddressBits())) {
                DebugLog.error("File format no setting");
                break;
            }

            // Reads the first compile unit's DIEs. Later units come from readNextDieTable at the
            // end of the loop.
            Map<Long, InfoSection.DieEntry> dieTable = parser.infoSection.readDieTable(parser.abbrevSection, 0);
            if (null == dieTable) {
                DebugLog.error("Failed to get debug info table");
                break;
            }

            // On success addressBits is always 32 or 64, so the else branches below and the check
            // before getLines are never reached.
            if (!parser.setAddressBits(parser.infoSection.getAddressSize())) {
                DebugLog.error("Failed to set file format");
                break;
            }

            if (32 == parser.addressBits) {
                parser.lineSection.setAddressBits(32);
            } else if (64 == parser.addressBits) {
                parser.lineSection.setAddressBits(64);
            } else {
                DebugLog.error("File format error");
                DebugLog.error("Failed to set address bits of debug line");
                break;
            }

            //Ranges section is optional
            if (null != parser.rangesSection) {
                if (32 == parser.addressBits) {
                    parser.rangesSection.setAddressBits(32);
                } else if (64 == parser.addressBits) {
                    parser.rangesSection.setAddressBits(64);
                } else {
                    DebugLog.error("File format error");
                    DebugLog.error("Failed to set address bits of debug rages");
                    break;
                }
            }

            symbolTable = new SymbolTable();
            HashSet<Long> seenAddresses = new HashSet<>();
            //Parse compilation units and construct symbol table
            while (null != dieTable) {
                if (!dieTable.isEmpty()) {
                    long offset = 0;

                    InfoSection.DieEntry compilationUnit = dieTable.get(parser.infoSection.getCompileUnitOffset());
                    if (null == compilationUnit) {
                        DebugLog.error("Failed to get debug info table");
                    } else {
                        String stmtListStr = compilationUnit.getAttribute(16L); //DW_AT_stmt_list
                        // Without a compile unit or DW_AT_stmt_list, offset stays 0 and the line
                        // program at offset 0 is used.
                        if (null == stmtListStr) {
                            DebugLog.error("Compilation unit has not DW_AT_stmt_list");
                        } else {
                            offset = Long.parseLong(stmtListStr, 16);
                        }
                    }

                    Vector<Symbol> thisCompileUnitSymbols;

                    //Collect debug line information
                    Vector<LineRow> lineRows = null;
                    if (0 != parser.addressBits) {
                        lineRows = parser.lineSection.getLines(offset);

                        Collections.sort(lineRows, new Comparator<LineRow>() {
                            @Override
                            public int compare(LineRow left, LineRow right)
                            {
                                return Long.compare(left.getAddress(), right.getAddress());
                            }
                        });
                    }

                    //Collect compilation unit's symbols from info section
                    Vector<RangeEntry> dieSymbols = parser.collectSymbols(dieTable);

                    //Merge collected information
                    thisCompileUnitSymbols = parser.mergeLines(lineRows, dieSymbols);
                    // Dedup runs after the merge, so addresses already taken by earlier units are
                    // dropped from this unit.
                    thisCompileUnitSymbols = dedupeByAddress(seenAddresses, thisCompileUnitSymbols);
                    symbolTable.addAll(thisCompileUnitSymbols);
                }

                dieTable = parser.infoSection.readNextDieTable(parser.abbrevSection);
            }

            // On failure the partially filled table is discarded and null is returned.
            if (!symbolTable.finish()) {
                DebugLog.error("Failed to sort symbol table");
                symbolTable = null;
                break;
            }

        } while (false);

        // Reached on every path, since each failure is a break out of the do-while(false).
        if (null != parser) {
            parser.release();
        }

        return symbolTable;
    }

    private synchronized void release()
    {
        // Only the str, line and info readers are closed here. The abbrev and ranges parsers are
        // just dropped.
        if (null != this.strSection) {
            this.strSection.close();
        }

        if (null != this.lineSection) {
            this.lineSection.releaseReader();
        }

        if (null != this.infoSection) {
            this.infoSection.close();
        }

        this.strSection = null;
        this.abbrevSection = null;
        this.lineSection = null;
        this.infoSection = null;
        this.rangesSection = null;
    }
}
