package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.ios.ToolOptions;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A section record (name, address, file offset and size of one Mach-O section), plus the tool's
 * static steps: LEB128 decoding, building the symbol-table zip, merging symtab symbols into the
 * DWARF table, and the upload.
 */
public final class LebReader
{
    private String name = null;
    private long address = 0;
    private long offset = 0;
    private long size = 0;

    public LebReader()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public long getAddress()
    {
        return address;
    }

    public void setAddress(long address)
    {
        this.address = address;
    }

    public long getOffset()
    {
        return offset;
    }

    public void setOffset(long offset)
    {
        this.offset = offset;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    // ULEB128: 7 bits a byte, lowest group first, while bit 7 is set
    static long readUnsignedLeb128(ByteReader reader) throws IOException
    {
        long value = 0;
        int shift = 0;
        int b;
        do {
            b = reader.readUnsignedByte();
            if (shift < 64)
                value |= (long) (b & 0x7f) << shift;
            shift += 7;
        } while (0 != (b & 0x80));
        return value;
    }

    // SLEB128: as ULEB128, then sign-extended from bit 6 of the last byte
    static long readSignedLeb128(ByteReader reader) throws IOException
    {
        long value = 0;
        int shift = 0;
        int b;
        do {
            b = reader.readUnsignedByte();
            if (shift < 64)
                value |= (long) (b & 0x7f) << shift;
            shift += 7;
        } while (0 != (b & 0x80));
        if (shift < 64 && 0 != (b & 0x40))
            value |= -1L << shift;
        return value;
    }

    /**
     * Writes one zip of the collected files: with -dsym the files as they are, otherwise one
     * entry of symbol lines for each thin or fat slice. The zip goes to -o (a file, or a directory
     * it is named in), else next to the input. Returns its path, or null when nothing was built.
     */
    public static String buildSymtab(ToolOptions options)
    {
        Vector<File> files = options.getDsymFiles();
        if (files.isEmpty()) {
            DebugLog.error("No dSYM file to process");
            return null;
        }
        String zipName = options.getAppName(options.getInputName()) + (options.isDsymOnly() ? "_dSYM.zip" : "_symbol.zip");
        String outputPath = options.appendOutputFileName(zipName);
        if (null == outputPath)
            outputPath = options.getInputDir() + zipName;

        File zipFile = new File(outputPath);
        int entries = 0;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(zipFile);
            ZipOutputStream zip = new ZipOutputStream(out);
            for (File file : files) {
                entries += options.isDsymOnly() ? packFile(zip, file, options.getInputDir()) : writeSymbols(zip, file, options.getInputDir());
            }
            if (entries > 0)
                zip.close();
        } catch (IOException e) {
            DebugLog.exception(e);
            entries = 0;
        }
        if (0 == entries) {
            // a zip without entries can't be finished: its file is closed and deleted
            try {
                if (null != out)
                    out.close();
            } catch (IOException e) {
                DebugLog.logException(e);
            }
            zipFile.delete();
            DebugLog.error("No symbol table was built");
            return null;
        }
        return outputPath;
    }

    // a file's path below the input directory, else its name
    private static String entryName(File file, String baseDir)
    {
        String path = file.getAbsolutePath();
        return (path.startsWith(baseDir) ? path.substring(baseDir.length()) : file.getName()).replace(File.separatorChar, '/');
    }

    private static int packFile(ZipOutputStream zip, File file, String baseDir) throws IOException
    {
        zip.putNextEntry(new ZipEntry(entryName(file, baseDir)));
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
        return 1;
    }

    // one entry for each slice that parses, named by the file, arch and UUID: a header of the
    // slice's facts, then one symbol a line
    private static int writeSymbols(ZipOutputStream zip, File file, String baseDir) throws IOException
    {
        String path = file.getPath();
        Vector<Long> offsets = new FatArchiveReader(path).getArchOffsets();
        if (null == offsets)
            return 0;
        int count = 0;
        for (long offset : offsets) {
            MachOParser parser = MachOParser.open(path, offset);
            if (null == parser) {
                DebugLog.error("Failed to parse %s at offset %d", path, offset);
                continue;
            }
            SymbolTable table = parser.getSymbolTable();
            zip.putNextEntry(new ZipEntry(entryName(file, baseDir) + "_" + parser.getArchitecture() + "_" + parser.getUuid() + ".symbol"));
            Writer writer = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
            writer.write("File: " + file.getName() + "\n");
            writer.write("Arch: " + parser.getArchitecture() + "\n");
            writer.write("UUID: " + parser.getUuid() + "\n");
            writer.write("TextBase: " + Long.toHexString(parser.getTextBase()) + "\n");
            writer.write("AddressBits: " + parser.getAddressBits() + "\n");
            writer.write("Symbols: " + table.getSymbolCount() + "\n");
            for (Symbol symbol = table.nextSymbol(); null != symbol; symbol = table.nextSymbol())
                writer.write(symbol.toString());
            writer.flush();
            zip.closeEntry();
            table.close();
            DebugLog.info("%s (%s): %d symbols", file.getName(), parser.getArchitecture(), table.getSymbolCount());
            count++;
        }
        return count;
    }

    /**
     * Returns a finished table of the DWARF symbols plus, for each symtab symbol whose start no
     * DWARF symbol covers, a symbol of its name (cut where the next DWARF symbol starts).
     */
    static SymbolTable mergeSymbols(Vector<SectionSymbol> symtabSymbols, SymbolTable dwarfTable, String formatLabel)
    {
        SymbolTable merged = new SymbolTable();
        int index = 0;
        long coveredUntil = -1;
        for (Symbol symbol = dwarfTable.nextSymbol(); null != symbol; symbol = dwarfTable.nextSymbol()) {
            index = addUncovered(merged, symtabSymbols, index, coveredUntil, symbol.getStartAddress());
            merged.add(symbol);
            coveredUntil = Math.max(coveredUntil, symbol.getEndAddress());
        }
        addUncovered(merged, symtabSymbols, index, coveredUntil, Long.MAX_VALUE);
        dwarfTable.close();
        if (!merged.finish()) {
            DebugLog.error("%s: failed to finish the merged symbol table", formatLabel);
            return null;
        }
        return merged;
    }

    // adds the symtab symbols that start before limit and past the covered range
    private static int addUncovered(SymbolTable table, Vector<SectionSymbol> symbols, int index, long coveredUntil, long limit)
    {
        for (; index < symbols.size() && symbols.get(index).getStartAddress() < limit; index++) {
            SectionSymbol section = symbols.get(index);
            if (section.getStartAddress() < coveredUntil)
                continue;
            Symbol symbol = new Symbol();
            symbol.setStartAddress(section.getStartAddress());
            symbol.setEndAddress(Math.min(section.getEndAddress(), limit));
            symbol.setFunctionName(section.getName());
            table.add(symbol);
        }
        return index;
    }

    /**
     * Sends the zip and the fields in one multipart POST to the address in params.url (the "url"
     * setting) and prints the answer. True when the server answers 200.
     */
    public static boolean upload(UploadParams params)
    {
        if (null == params.url || params.url.isEmpty()) {
            DebugLog.error("No upload address: set \"url\" in the settings file");
            return false;
        }
        ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        String[][] fields = {{"appId", params.appId}, {"appKey", params.appKey}, {"version", params.version},
                {"packageName", params.packageName}, {"bugly", params.bugly}, {"platform", params.platform},
                {"rqd", String.valueOf(params.rqd)}};
        for (String[] field : fields) {
            if (null != field[1])
                builder.addTextBody(field[0], field[1], text);
        }
        builder.addBinaryBody("file", params.file, ContentType.APPLICATION_OCTET_STREAM, params.fileName);
        HttpEntity entity = builder.build();
        DebugLog.info("Uploading %s to %s", params.fileName, params.url);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params.url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
            try (OutputStream out = connection.getOutputStream()) {
                entity.writeTo(out);
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = null == in ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            connection.disconnect();
            DebugLog.info("Upload answer (HTTP %d): %s", status, answer);
            return 200 == status;
        } catch (IOException e) {
            DebugLog.exception(e);
            return false;
        }
    }
}
