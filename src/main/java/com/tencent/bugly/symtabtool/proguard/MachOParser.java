package com.tencent.bugly.symtabtool.proguard;

import java.util.HashMap;
import java.util.Vector;

/**
 * Parses one Mach-O image that starts at a given file offset. It indexes the image's sections and
 * builds symbols from its symtab. It then merges them with symbols taken from the DWARF sections.
 * Instances are only created through open() or readUuid().
 */
public final class MachOParser
{
    // the file path to parse
    private String filePath = null;
    
    // the reader of the file
    private ByteReader reader = null;
    
    // the header of the file
    private MachOHeader header = null;
    
    // the address bits read from the header
    private long addressBits = 0;
    
    // the byte order read from the header
    private long byteOrder = 0;
    
    // the UUID of the file 
    private byte[] uuidBytes = null;
    
    // the __TEXT segment base address
    private long textBase = -1;
    
    // the sections in the file
    private HashMap<String, LebReader> sections = null;
    
    // the symbols in the file
    private Vector<SectionSymbol> symbols = null;
    
    // the symtab of the file
    private SymbolTable symbolTable = null;
    
    // set the file path to parse
    private synchronized void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    // set the address bits
    private synchronized void setAddressBits(long addressBits)
    {
        this.addressBits = addressBits;
    }

    // set the byte order
    private synchronized void setByteOrder(long byteOrder)
    {
        this.byteOrder = byteOrder;
    }

    // set the symtab of the file
    private synchronized void setSymbolTable(SymbolTable symbolTable)
    {
        this.symbolTable = symbolTable;
    }

    // close the reader
    private synchronized void closeReader()
    {
        if (null != reader)
        {
            reader.close();
            reader = null;
        }
    }

    // open the reader
    private synchronized boolean openReader()
    {
        if (null != reader)
        {
            // Any earlier reader is closed first, so at most one file handle is held.
            closeReader();
        }

        boolean ret = false;
        try
        {
            // On failure the exception is logged, reader stays null and false is returned.
            reader = new ByteReader(this.filePath);
            ret = true;
        }
        catch (Exception e)
        {
            DebugLog.logException(e);
        }
        return ret;
    }

    // parse the header
    private synchronized boolean parseHeader()
    {
        header = new MachOHeader();
        if (!header.load(reader))
            return false;
        
        // Both are later handed to MachOFile.parse and SymbolReader.
        setAddressBits(header.getAddressBits());
        setByteOrder(header.getByteOrder());
        return true;
    }
    
    // index the sections by name
    private synchronized boolean indexSections(Vector<LebReader> sectionList, long fileOffset)
    {
        boolean ret = false;
        // A null or empty list returns false and leaves sections null. parseFile later reads from
        // sections, so that map must exist.
        if (null != sectionList && !sectionList.isEmpty())
        {
            sections = new HashMap<String, LebReader>();
            
            // create map of sections
            for (LebReader section : sectionList)
            {
                // Section offsets are stored relative to the image, so adding the image start
                // makes them absolute file positions. For example, image at 0x4000 plus section
                // offset 0x1000 gives 0x5000. The LebReader objects are changed in place, so the
                // caller's section list sees the shifted offsets too.
                section.setOffset(section.getOffset() + fileOffset);
                // If two sections share a name, the later one replaces the earlier in the map.
                sections.put(section.getName(), section);
            }
            
            ret = true;
        }
        return ret;
    }
    
    // parse the symbol table
    private synchronized boolean parseSymbolTable(long fileOffset, MachOFile.SymtabCommand symtab, Vector<LebReader> sectionList)
    {
        // load string table
        StringTable strtab = new StringTable(this.filePath, symtab.getStrOffset() + fileOffset, symtab.getStrSize());
        
        // load symbol table
        SymbolReader symbolReader = new SymbolReader(this.filePath, this.addressBits, this.byteOrder);
        // Symtab offsets are image-relative like section offsets. The returned entries are
        // filtered by type and sorted by value, and buildSymbols depends on that order.
        Vector<SymbolReader.SymbolEntry> symbolTable = symbolReader.loadSymbols(symtab.getSymOffset() + fileOffset, symtab.getSymCount());
        if (null != symbolTable)
        {
            // pick address and name info from the table
            buildSymbols(symbolTable, sectionList, strtab);
        }
        else
        {
            return false;
        }
        
        return true;
    }
    
    // build symbol info from symbol table
    private synchronized void buildSymbols(Vector<SymbolReader.SymbolEntry> symbolTable, Vector<LebReader> sectionList, StringTable strtab)
    {
        // create an empty vector
        symbols = new Vector<SectionSymbol>();
        // no entry passed the filter: no symbol to build
        if (symbolTable.isEmpty())
            return;
        
        SymbolReader.SymbolEntry symbol = null;
        LebReader section = null;
        
        // parse symbol items
        for (int i = 0; i < symbolTable.size() - 1; i++)
        {
            // get max and min value of current section
            symbol = symbolTable.get(i);
            // The entry's section number is 1-based: section 1 maps to sectionList[0].
            section = sectionList.get((int)symbol.getSection() - 1);
            
            // Entries whose value lies below the start address of their section are skipped.
            if (symbol.getValue() >= section.getAddress()) 
            {
                SectionSymbol dSymbol = new SectionSymbol();
                dSymbol.setStartAddress(symbol.getValue());
                dSymbol.setName(strtab.readString(symbol.getNameIndex()));
                
                // A symbol ends where the next entry in the same section starts. Otherwise it ends
                // at the section end. Example: section 0x1000 of size 0x200 with entries at 0x1000
                // and 0x1080 gives 0x1000-0x1080 and 0x1080-0x1200. The loop stops one short, so i
                // + 1 always exists.
                long value = symbol.getSection() == symbolTable.get(i + 1).getSection() 
                           ? symbolTable.get(i + 1).getValue() 
                           : section.getAddress() + section.getSize();
                           
                dSymbol.setEndAddress(value);
                
                symbols.add(dSymbol);
            }
        }
        
        // end the last symbol
        symbol = symbolTable.lastElement();
        // The last entry is added without the address check. It ends at the end of its own
        // section (with one entry the loop never ran and set none).
        section = sectionList.get((int)symbol.getSection() - 1);
        long value = section.getAddress() + section.getSize();
        SectionSymbol dSymbol = new SectionSymbol();
        dSymbol.setName(strtab.readString(symbol.getNameIndex()));
        dSymbol.setStartAddress(symbol.getValue());
        dSymbol.setEndAddress(value);
        symbols.add(dSymbol);
    }

    // parse the commands
    private synchronized boolean parseCommands(long baseOffset)
    {
        // Load commands are read from the reader's current position, which is just past the
        // header.
        MachOFile file = MachOFile.parse(reader, this.addressBits, header.getCommandCount());
        if (null == file)
            return false;
        
        // UUID and text base are stored before any later step can fail.
        this.uuidBytes = file.getUuid();
        this.textBase = file.getTextVmAddr();
        
        Vector<LebReader> sectionList = file.getSections();
        if (!indexSections(sectionList, baseOffset))
        {
            DebugLog.error("Failed to parse section info");
            return false;
        }
        
        if (!parseSymbolTable(baseOffset, file.getSymtab(), sectionList))
        {
            DebugLog.error("Failed to parse subroutine table");
            return false;
        }
        
        return true;
    }

    // parse the file
    private synchronized boolean parseFile(long fileOffset)
    {
        DebugLog.info("Begin to parse file: %s", this.filePath);
        
        if (!openReader())
            return false;
        
        // All header and command reads happen relative to this position.
        if (!reader.seek(fileOffset))
        {
            return false;
        }
        
        // parse file header
        if (!parseHeader())
        {
            DebugLog.error("Failed to parse header");
            return false;
        }
        
        DebugLog.info("Architecture: %s", header.getArchName());
        
        if (!parseCommands(fileOffset))
        {
            DebugLog.error("Failed to parse command");
            return false;
        }
        
        DebugLog.info("Successfully parsed the file!");
        
        DebugLog.info("Begin to extract symbol table..", 0x100L);
        SymbolTable symbolTable = null;
        
        // DWARF is used only if __debug_abbrev, __debug_info, __debug_line and __debug_str all
        // exist. __debug_ranges is optional.
        DwarfInfo dwarf = new DwarfInfo();
        dwarf.setFilePath(this.filePath);

        // check necessary dwarf section
        LebReader section = sections.get("__debug_abbrev");
        if (null != section)
        {
            dwarf.setAbbrevOffset(section.getOffset());
            dwarf.setAbbrevSize(section.getSize());
            
            // check necessary dwarf section
            if (null != (section = sections.get("__debug_info")))
            {
                dwarf.setInfoOffset(section.getOffset());
                dwarf.setInfoSize(section.getSize());
                
                // check necessary dwarf section
                if (null != (section = sections.get("__debug_line")))
                {
                    dwarf.setLineOffset(section.getOffset());
                    dwarf.setLineSize(section.getSize());
                    
                    // check necessary dwarf section
                    if (null != (section = sections.get("__debug_ranges")))
                    {
                        dwarf.setRangesOffset(section.getOffset());
                        dwarf.setRangesSize(section.getSize());
                    }
                    if (null != (section = sections.get("__debug_str")))
                    {
                        dwarf.setStrOffset(section.getOffset());
                        dwarf.setStrSize(section.getSize());
                    }
                    else
                    {
                        DebugLog.error("No debug_str section in the file");
                        dwarf = null;
                    }
                }
                else
                {
                    DebugLog.error("No debug_line section in the file.");
                    dwarf = null;
                }
            }
            else
            {
                DebugLog.error("No debug_info section in the file.");
                dwarf = null;
            }
        }
        else
        {
            DebugLog.error("No debug_abbrev section in the elf file.");
            DebugLog.error("Please check whether it is a dSYM");
            dwarf = null;
        }
        
        // When DWARF is missing, an empty table goes into the merge, so only symtab symbols
        // remain.
        if (null == dwarf)
        {
            DebugLog.warn("Failed to get DWARF info!");
            symbolTable = new SymbolTable();
        }
        else 
        {
            symbolTable = SymtabParser.parseSymbolTable(dwarf);
            // A failed DWARF parse aborts the whole parse, unlike missing DWARF sections, which
            // fall back to symtab only.
            if (null == symbolTable)
            {
                DebugLog.error("Failed to extract symbol table from DWARF section!");
                return false;
            }
        }
        
        // merge symbol table with DWARF info and symbol table
        if (null == (symbolTable = LebReader.mergeSymbols(symbols, symbolTable, "Mach-O")))
        {
            DebugLog.error("Failed to merge symbol table!");
            return false;
        }
        
        // store symbol table as member
        this.setSymbolTable(symbolTable);
        
        DebugLog.info("Successfully to extract symbol table!");
        return true;
    }
    
    /*********************** public interface ***********************/
    
    // the private constructor
    private MachOParser(String filePath)
    {
        // Construction only stores the path. Nothing is read until parseFile runs.
        setFilePath(filePath);
    }
    
    // get the address bits read from the header
    public final long getAddressBits()
    {
        return addressBits;
    }

    // read the architecture
    public final String getArchitecture()
    {
        // header is null until parseHeader has run. Parsers returned by open() have always passed
        // it.
        return header.getArchName();
    }
    
    // read the UUID
    public final String getUuid()
    {
        return OpcodeUtil.toHex(uuidBytes);
    }
    
    // get the base address
    public final long getTextBase()
    {
        // Stays -1 until the load commands have been parsed.
        return textBase;
    }
    
    // get the symbol table
    public final SymbolTable getSymbolTable()
    {
        return symbolTable;
    }
    
    // open the file
    public static MachOParser open(String filePath, long fileOffset)
    {
        MachOParser parser = new MachOParser(filePath);
        
        // parse the file
        if (parser.parseFile(fileOffset))
        {
            return parser;
        }
        
        // A failed parse closes the reader and yields null, never a half-parsed parser.
        parser.closeReader();
        return null;
    }
    
    // parse the file for UUID
    public static String readUuid(String filePath, long fileOffset)
    {
        MachOParser parser = new MachOParser(filePath);
        DebugLog.info("Begin to parse file: %s", filePath);
        
        if (!parser.openReader())
            return null;
        
        if (!parser.reader.seek(fileOffset))
        {
            parser.closeReader();
            return null;
        }
        
        // parse file header
        if (!parser.parseHeader())
        {
            DebugLog.error("Failed to parse header");
            parser.closeReader();
            return null;
        }
        
        DebugLog.info("Architecture: %s", parser.header.getArchName());
        
        // The UUID is only returned if sections and the symbol table also parse. Any failure gives
        // null.
        if (!parser.parseCommands(fileOffset))
        {
            DebugLog.error("Failed to parse command");
            parser.closeReader();
            return null;
        }
        
        DebugLog.info("Successfully parsed the file!");
        parser.closeReader();
        
        return OpcodeUtil.toHex(parser.uuidBytes);
    }
}
