package com.tencent.bugly.symtabtool.proguard;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Collects symbols sorted by start address. With temp files, sorted chunks of up to 100000 go to
 * disk and are then merged into one file. Without temp files, everything stays in memory and is
 * sorted.
 */
public final class SymbolTable
{
    // a global flag whether it will use temp files
    private static boolean useTempFiles = true;
    
    // the temp file to store symbols for this file
    private File symtabFile = null;
    
    // the reader of the symbol table
    private BufferedReader reader = null;
    
    // the temp files to this file
    private Vector<File> tempFiles = null;
    
    // the number of symbols stored in this file
    private long symbolCount = 0;
    
    // the cached symbol table
    private Vector<Symbol> symbols = new Vector<Symbol>();
    
    public final synchronized long getSymbolCount()
    {
        return symbolCount;
    }
    
    // check whether the table is empty
    public final boolean isEmpty()
    {
        // Uses symbolCount. After a merge this counts the symbols written to the merged file.
        return (0 == getSymbolCount());
    }    
    
    // get the next symbol in the table
    public final synchronized Symbol nextSymbol()
    {
        Symbol symbol = null;
        
        // In temp-file mode the first read runs finish() through openReader if needed.
        if (useTempFiles)
        {
            // open reader if necessary
            if (null == reader)
            {
                if (!openReader())
                    return null;
            }
            
            // read symtab entry from the file
            symbol = readSymbol(reader);
            // At end of file the reader is closed, so the next call starts again from the first
            // symbol.
            if (null == symbol)
            {
                FileUtils.closeReader(reader);
                reader = null;
            }
        }
        else
        {
            int index = readIndex++;
            if (index >= symbols.size())
                symbol = null;
            else
            {
                symbol = symbols.elementAt(index);
            }
        }
        return symbol;
    }
    
    // open the symtab file
    private synchronized boolean openReader()
    {
        if (useTempFiles)
        {
            // finish current symtab
            if (null == symtabFile)
            {
                // If nothing was ever added there is nothing to merge, so no file is created.
                if (symbols.isEmpty() && tempFiles.isEmpty())
                    return false;
                
                if (!finish())
                    return false;
            }
            
            // open reader for read
            reader = FileUtils.openReader(symtabFile);
            if (null == reader)
            {
                DebugLog.error("SymbolTable: Failed to open symtab file！");
                return false;
            }
        }
        else
        {
            readIndex = 0;
        }
        
        return true;
    }
    
    // create a temp file for writing
    private synchronized void rotateFile()
    {
        // The previous merged file becomes one more merge input. The count is reset because
        // mergeFiles counts again.
        if (null != symtabFile)
            tempFiles.add(symtabFile);
        symbolCount = 0;
        
        symtabFile = FileUtils.createTempFile("symtab", ".symtab");
        
        // close reader to avoid the change of the file
        if (null != reader)
        {
            FileUtils.closeReader(reader);
            reader = null;
        }
    }
    
    // finish writing
    public final synchronized boolean finish()
    {
        boolean ret = false;
        if (useTempFiles)
        {
            // write buffered symbols to a chunk
            ret = writeChunk(symbols);
            if (!ret)
                return false;

            // create symtab file for store merged symbol table
            rotateFile();

            // merge all files into one
            ret = mergeFiles();
        }
        else
        {
            // sort all elements
            Collections.sort(symbols, comparator);
            ret = true;
        }
        return ret;
    }

    //fill the heap to merge symbols
    private synchronized boolean fillHeap(TreeMap<Symbol, BufferedReader> heap, Vector<BufferedReader> readers)
    {
        // Each reader supplies its first symbol whose start address is not already a key. Lines
        // with a start address already in the heap are skipped.
        for (BufferedReader reader : readers)
        {
            Symbol symbol = readSymbol(reader);
            while (null != symbol)
            {
                if (!heap.containsKey(symbol))
                {
                    heap.put(symbol, reader);
                    break;
                }
                symbol = readSymbol(reader);
            }
        }

        return true;
    }
    
    // do merge with all chunks into a new symtab
    private synchronized boolean mergeFiles()
    {
        boolean ret = false;
        
        // open temp files
        Vector<BufferedReader> readers = FileUtils.openReaders(tempFiles);
        if (null == readers)
        {
            DebugLog.error("SymbolTable: Failed to open temp file！");
            return false;
        }
        
        // open merged file
        BufferedWriter writer = FileUtils.openWriter(symtabFile);
        if (null == writer)
        {
            DebugLog.error("SymbolTable: Failed to open symtab file！");
            return false;
        }
        
        // The TreeMap serves as a min-heap on start address. Two symbols with the same start
        // address count as the same key.
        TreeMap<Symbol, BufferedReader> heap = new TreeMap<Symbol, BufferedReader>(comparator);
        fillHeap(heap, readers);
        
        Symbol symbol = null;
        // An empty Symbol spans -1 to 0, so it contains no start address of 0 or more.
        Symbol prevSymbol = new Symbol();
        
        while (!heap.isEmpty())
        {
            Map.Entry<Symbol, BufferedReader> entry = heap.firstEntry();
            symbol = entry.getKey();
            
            // check whether we have inserted this symbol
            if (!prevSymbol.containsAddress(symbol.getStartAddress()) && symbol.getStartAddress() >= 0x100)
            {
                // insert this symbol into the symtab
                writeSymbol(writer, symbol);
                symbolCount += 1;
                
                prevSymbol = symbol;
            }
            
            BufferedReader reader = entry.getValue();
            // Removing the entry and refilling from the same reader keeps one pending symbol per
            // reader.
            heap.remove(symbol);
            
            Symbol newSymbol = readSymbol(reader);
            while (null != newSymbol)
            {
                if (!heap.containsKey(newSymbol))
                {
                    heap.put(newSymbol, reader);
                    break;
                }
                newSymbol = readSymbol(reader);
            }
        }
        
        // close all files
        FileUtils.closeReaders(readers);
        // The chunk files are deleted after the merge. The merged file stays as symtabFile.
        deleteTempFiles();
        
        // finish the symtab file
        if (!FileUtils.closeWriter(writer))
        {
            DebugLog.error("SymbolTable: Failed to close symtab file！");
        }
        
        ret = true;
        
        return ret;
    }
    
    // delete all temp files
    private synchronized void deleteTempFiles()
    {
        for (File tempFile : tempFiles)
        {
            tempFile.delete();
        }
        tempFiles.clear();
    }

    // the constructor
    public SymbolTable()
    {
        super();
        
        symbolCount = 0;

        tempFiles = new Vector<File>();
    }

    // close the table
    public final synchronized void close()
    {
        if (null != reader)
        {
            FileUtils.closeReader(reader);
            reader = null;
        }
        
        if (null != symtabFile)
        {
            // Closing deletes the merged file, so its symbols can no longer be read.
            symtabFile.delete();
            symtabFile = null;
        }
    }
    
    // read a symbol from the reader
    private synchronized Symbol readSymbol(BufferedReader reader)
    {
        Symbol symbol = null;
        try
        {
            // read a new line
            String line = reader.readLine();
            if (null == line)
                return null;
            
            symbol = new Symbol();
            // A malformed line gives null, which ends reading from that reader just like end of
            // file.
            symbol = symbol.parseLine(line);
        }
        catch (IOException e)
        {
            symbol = null;
            DebugLog.logException(e);
        }
        
        return symbol;
    }

    // write symbol into the writer
    private synchronized boolean writeSymbol(BufferedWriter writer, Symbol symbol)
    {
        // toString returns null for a symbol without an address, and such a symbol is not written.
        if (null == symbol.toString())
        {
            DebugLog.error("SymbolTable: Failed to write symbol to file！");
            return false;
        }
        
        try
        {
            writer.write(symbol.toString());
        }
        catch (IOException e)
        {
            DebugLog.logException(e);
            return false;
        }
        
        return true;
    }
    
    // write all symbols into a temp file
    private synchronized boolean writeChunk(Vector<Symbol> vector)
    {
        // An empty chunk writes nothing and counts as success.
        if (vector.isEmpty())
            return true;
        
        // sort the symbols before writing
        Collections.sort(vector, comparator);
        
        // create a temp file
        File tempFile = FileUtils.createTempFile("symtab", null);
        if (null == tempFile)
            return false;

        // The file is registered before writing, so it is merged and deleted together with the
        // other chunks.
        tempFiles.add(tempFile);

        // open temp file for write
        BufferedWriter writer = FileUtils.openWriter(tempFile);
        if (null == writer)
        {
            DebugLog.error("SymbolTable: Failed to open file！");
            return false;
        }
        
        // write all symbols in sorted order
        for (Symbol symbol : vector)
        {
            if (!writeSymbol(writer, symbol))
            {
                DebugLog.error("SymbolTable: Failed to write symbol to file！");
                return false;
            }
        }

        if (!FileUtils.closeWriter(writer))
        {
            DebugLog.warn("SymbolTable: Failed to close file！");
        }
        return true;
    }
    
    // compare symbols by start address
    private final Comparator<Symbol> comparator = new Comparator<Symbol>()
    {
        public int compare(Symbol o1, Symbol o2)
        {
            return Long.compare(o1.getStartAddress(), o2.getStartAddress());
        }
    };
    
    // the index of reading
    private int readIndex = 0;

    // add the symbol into symbol table
    public final synchronized boolean add(Symbol symbol)
    {
        if (null == symbol)
            return false;

        // address should larger than 0x100
        if (symbol.getStartAddress() < 0x100)
            return true;
        
        // With temp files, every 100000 buffered symbols are written out. For example, 250000 adds
        // leave two chunks on disk and 50000 symbols in memory until finish.
        if (useTempFiles && symbols.size() >= 100000)
        {
            if (!writeChunk(symbols))
                return false;
            symbols.clear();
        }
        
        symbolCount += 1;
        
        return symbols.add(symbol);
    }

    // add symbols into the table
    public final synchronized boolean addAll(Vector<Symbol> symbolVec)
    {
        if (null == symbolVec)
            return false;
        
        for (Symbol symbol : symbolVec)
        {
            // The first failure stops the loop. Symbols added before it stay in the table.
            if (!add(symbol))
                return false;
        }
        
        return true;
    }
}
