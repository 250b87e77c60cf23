/*
 * Holds one address range with an optional function, source file, line range and extra text, and
 * converts it to and from a tab-separated line. toString writes start and end in hex and the
 * function or the placeholder NoFunction. Only when a file name is set does it add file:line[-end]
 * and optional extra. parseLine reads the same layout back into this object. SymbolTable writes
 * symbols to temp files with toString, reads them back with parseLine, and orders them by start
 * address.
 */
package com.tencent.bugly.symtabtool.proguard;

public final class Symbol
{
    /**
     * -1 marks an unset start; toString refuses to format such a symbol and returns null.
     */
    private long startAddress = -1;
    private long endAddress = 0;
    private String functionName = null;
    private String fileName = null;
    private long lineNumber = -1;
    /**
     * -1 means no end line, so toString then writes only file:line.
     */
    private long lineEndNumber = -1;
    private String extra = null;
    
    // check whether it is a function symbol
    public final boolean hasFunction()
    {
        return functionName != null;
    }
    
    // get the start address
    public final long getStartAddress()
    {
        return startAddress;
    }
    
    // get the end address
    public final long getEndAddress()
    {
        return endAddress;
    }
    
    // get the function name
    public final String getFunctionName()
    {
        return functionName;
    }
    
    // get the source file name
    public final String getFileName()
    {
        return fileName;
    }
    
    // set the extra info
    public final void setExtra(String extra)
    {
        this.extra = extra;
    }
    
    // set the start address
    public final void setStartAddress(long startAddress)
    {
        this.startAddress = startAddress;
    }
    
    // set the end address
    public final void setEndAddress(long endAddress)
    {
        this.endAddress = endAddress;
    }
    
    // set the function name
    public final void setFunctionName(String functionName)
    {
        this.functionName = functionName;
    }

    // set the source file name
    public final void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
    
    // set the begin line number
    public final void setLineNumber(long lineNumber)
    {
        this.lineNumber = lineNumber;
    }
    
    // set the end line number
    public final void setLineEndNumber(long lineEndNumber)
    {
        this.lineEndNumber = lineEndNumber;
    }
    
    // parse TAB splited string
    public final Symbol parseLine(String text)
    {
        // Only the text before the first newline is parsed, and the object is filled in place and
        // returned. Fewer than three tab fields give null. Non-hex text in the first two fields
        // makes Long.parseLong throw NumberFormatException, which is not caught here.
        if (text.contains("\n"))
            text = text.substring(0, text.indexOf("\n"));
        String[] values = text.split("\t");
        if (values.length < 3)
        {
            DebugLog.error("Failed to parse the string：%s", text);
            return null;
        }
        
        startAddress = Long.parseLong(values[0], 16);
        endAddress = Long.parseLong(values[1], 16);
        functionName = values[2];
        // The NoFunction placeholder written by toString maps back to a null name, so hasFunction
        // is false again.
        if (functionName.equals("NoFunction"))
            functionName = null;
        
        if (values.length > 3)
        {
            int index = values[3].lastIndexOf(":");
            if (-1 == index)
            {
                DebugLog.error("Failed to parse the string：%s", text);
                return null;
            }
            
            fileName = values[3].substring(0, index);
                
            // get line number and line end number.
            String[] nums = values[3].substring(index + 1).split("-");
            // A leading minus leaves nums[0] empty: "-5" splits into "" and "5" and gives line -5.
            // This is how toString writes a negative line such as the default -1, so it
            // round-trips.
            if (nums[0].isEmpty())
            {
                lineNumber = Long.parseLong(nums[1]) * -1;
            }
            else
            {
                lineNumber = Long.parseLong(nums[0]);
                if (nums.length > 1)
                    lineEndNumber = Long.parseLong(nums[1]);
            }
            
            // parse for extra info
            if (values.length > 4)
            {
                // Extra is read only when a file field exists, matching toString, which writes
                // extra only after a file name.
                this.extra = values[4];
            }
        }
        
        return this;
    }
    
    // to string
    @Override
    public final String toString()
    {
        StringBuilder builder = new StringBuilder();
        if (-1 != startAddress)
        {
            builder.append(Long.toHexString(startAddress));
            builder.append("\t");
            builder.append(Long.toHexString(endAddress));
            builder.append("\t");
            
            if (functionName != null)
                builder.append(functionName);
            else
                builder.append("NoFunction");
            
            // File, lines and extra are written only when a file name is set; an unset line is
            // written as file:-1.
            if (fileName != null)
            {
                builder.append("\t");
                StringBuilder pathBuilder = new StringBuilder();
                
                String source = fileName;
                if (null != source)
                {
                    pathBuilder.append(source);
                    pathBuilder.append(":");
                    pathBuilder.append(this.lineNumber);
                    if (-1 != lineEndNumber)
                    {
                        pathBuilder.append("-");
                        pathBuilder.append(this.lineEndNumber);
                    }
                }
                builder.append(pathBuilder.toString());
                
                if (extra != null)
                {
                    builder.append("\t");
                    builder.append(extra);
                }
            }
        }
        else 
        {
            DebugLog.error("The symbol has no address!");
            return null;
        }
        
        // Each record ends in a newline so that BufferedReader.readLine in SymbolTable returns one
        // symbol per line.
        builder.append("\n");
        return builder.toString();
    }
    
    // check whether it contains an address
    public final boolean containsAddress(long address)
    {
        // The range is half-open: with start 0x1000 and end 0x1040, 0x103f is inside and 0x1040 is
        // not. SymbolTable.mergeFiles uses this to drop symbols that start inside the range it
        // last wrote.
        return (address >= startAddress && address < endAddress);
    }
}
