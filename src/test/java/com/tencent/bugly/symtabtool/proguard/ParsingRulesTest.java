/*
 * Checks the low-level readers behind the symbol jobs, on tiny files written to a temporary folder
 * and on the fat and thin test binaries. ByteReader is exercised for LEB128, byte order and
 * seeking. FatArchiveReader gives the slice offsets that MachOParser.open takes, and the parser
 * then gives the architecture, text base, UUID and a SymbolTable. Further tests expect non-Mach-O
 * input, a wrong slice offset, an object whose only symbol is undefined and a DWARF 5 line header
 * to yield null, zero or no rows rather than a wrong table. They also expect symbols to sort
 * correctly across 64-bit addresses.
 */
package com.tencent.bugly.symtabtool.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.symtabtool.SymtabToolJobsTest;
import com.tencent.bugly.symtabtool.ios.SymtabToolIos;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Vector;

/**
 * The reading rules that the jobs rest on: LEB128, byte order, fat against thin files, and files
 * that are no Mach-O.
 */
public class ParsingRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keeps only the low 8 bits of each int through the cast and writes them to a fresh temp file,
     * since ByteReader opens a path.
     */
    private ByteReader reader(int... bytes) throws Exception {
        File file = tmp.newFile();
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        Files.write(file.toPath(), data);
        return new ByteReader(file.getPath());
    }

    @Test
    public void leb128() throws Exception {
        ByteReader r = reader(0xe5, 0x8e, 0x26, 0x7f, 0xc0, 0xbb, 0x78, 0x3f, 0x40, 0x80, 0x01);
        assertEquals(624485, LebReader.readUnsignedLeb128(r));
        // The third byte, 0x26, has its high bit clear and so ends the first number; getReadCount
        // counts every byte consumed so far.
        assertEquals(3, r.getReadCount()); // the line program's end test counts LEB bytes
        assertEquals(127, LebReader.readUnsignedLeb128(r));
        // Signed reads continue in the same stream, each starting where the previous value ended.
        assertEquals(-123456, LebReader.readSignedLeb128(r));
        assertEquals(63, LebReader.readSignedLeb128(r));
        // 0x3f and 0x40 differ only in bit 6, the sign bit of a final byte, giving 63 and -64; 128
        // needs two bytes because a single 0x80 would set the continuation bit.
        assertEquals(-64, LebReader.readSignedLeb128(r));
        assertEquals(128, LebReader.readSignedLeb128(r));
        r.close();
    }

    @Test
    public void byteOrder() throws Exception {
        ByteReader r = reader(0x01, 0x02, 0x03, 0x04, 0x01, 0x02, 0xff, 0xff, 0xff, 0xff);
        assertEquals(0x04030201L, r.readUInt32()); // default: little-endian, as DWARF and thin Mach-O
        // The switch affects only later reads; readUInt32 already took four bytes, so this 16-bit
        // read uses bytes 4 and 5.
        r.setByteOrder(0);
        assertEquals(0x0102, r.readUint16()); // 0: big-endian, as a fat header
        assertEquals(-1, r.readInt()); // the DWARF64 escape reads as -1
        // seek is absolute: back to offset 2, whose bytes 0x03 0x04 now read big-endian as 0x0304.
        assertTrue(r.seek(2));
        assertEquals(0x0304, r.readUnsignedShort());
        r.close();
    }

    @Test
    public void fatAndThinFiles() throws Exception {
        String fat = SymtabToolJobsTest.resource("t.dSYM/Contents/Resources/DWARF/t").getPath();
        // getArchOffsets gives the file offset of each slice, which MachOParser.open takes as
        // where the slice's header starts.
        Vector<Long> offsets = new FatArchiveReader(fat).getArchOffsets();
        assertEquals(2, offsets.size());
        assertEquals("x86_64", MachOParser.open(fat, offsets.get(0)).getArchitecture());
        MachOParser arm = MachOParser.open(fat, offsets.get(1));
        assertEquals("arm64", arm.getArchitecture());
        assertEquals(0x100000000L, arm.getTextBase());
        assertEquals(32, arm.getUuid().length());

        String thin = SymtabToolJobsTest.resource("t_x86_64").getPath();
        // A thin file counts as one slice at offset 0, so callers can treat fat and thin files
        // alike.
        assertEquals(1, new FatArchiveReader(thin).getArchOffsets().size());
        assertEquals(0L, (long) new FatArchiveReader(thin).getArchOffsets().get(0));
        // no DWARF sections: the symtab alone names the functions
        SymbolTable table = MachOParser.open(thin, 0).getSymbolTable();
        Symbol first = table.nextSymbol();
        // Names keep the symtab's leading underscore, and 0x100000290 matches the start of add's
        // row in the jobs test's x86_64 output.
        assertEquals("_add", first.getFunctionName());
        assertEquals(0x100000290L, first.getStartAddress());
        assertEquals(4, table.getSymbolCount());
        table.close();
        // an object with a single symbol
        assertNotNull(MachOParser.open(SymtabToolJobsTest.resource("h_x86_64.o").getPath(), 0));
    }

    @Test
    public void filesThatAreNoMachO() throws Exception {
        File text = tmp.newFile("notes.txt");
        Files.writeString(text.toPath(), "not a Mach-O file");
        assertFalse(MachOHeader.isDsym(text.getPath()));
        assertTrue(MachOHeader.isDsym(SymtabToolJobsTest.resource("t_x86_64").getPath()));
        // Plain text fails isDsym, and open returns null for it rather than throwing.
        assertNull(MachOParser.open(text.getPath(), 0));
        // Offset 4 is not where a slice starts, so no Mach-O header is found there.
        assertNull(MachOParser.open(SymtabToolJobsTest.resource("t_x86_64").getPath(), 4)); // a wrong slice offset

        // a directory with no Mach-O in it builds nothing
        String before = SymtabToolIos.getSymtabFileName();
        // The folder holds only notes.txt, so main builds nothing: the last zip name stays as it
        // was and no x.zip is written.
        SymtabToolIos.main(new String[]{"-i", tmp.getRoot().getPath(), "-o", new File(tmp.getRoot(), "x.zip").getPath()});
        assertEquals(before, SymtabToolIos.getSymtabFileName());
        assertFalse(new File(tmp.getRoot(), "x.zip").exists());
    }

    @Test
    public void addressesOrderAcrossTheWholeRange() throws Exception {
        // 64-bit addresses 2^31 and more apart: a symtab's entries and the table's symbols sort
        long[] values = {0x180000000L, 0x1000L, 0x100000000L};
        // Three 16-byte nlist_64 entries, each n_strx, n_type, n_sect, n_desc and then an 8-byte
        // n_value.
        ByteBuffer nlist = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        SymbolTable table = new SymbolTable();
        for (long value : values) {
            // n_type 0x0f is N_SECT with N_EXT, an external symbol defined in a section, and
            // n_sect 1 is the first section.
            nlist.putInt(0).put((byte) 0x0f).put((byte) 1).putShort((short) 0).putLong(value);
            Symbol symbol = new Symbol();
            symbol.setStartAddress(value);
            table.add(symbol);
        }
        File file = tmp.newFile();
        Files.write(file.toPath(), nlist.array());
        Vector<SymbolReader.SymbolEntry> entries = new SymbolReader(file.getPath(), 64, 3).loadSymbols(0, 3);
        assertTrue(table.finish());
        // Both the loaded entries and the finished table must come back ascending: 0x1000,
        // 0x100000000, 0x180000000.
        for (long value : new long[]{0x1000L, 0x100000000L, 0x180000000L}) {
            assertEquals(value, entries.remove(0).getValue());
            assertEquals(value, table.nextSymbol().getStartAddress());
        }
        table.close();
    }

    @Test
    public void unreadableInputsBuildNoWrongTable() throws Exception {
        // an object whose one symbol is undefined: no symbol passes the filter
        byte[] object = Files.readAllBytes(SymtabToolJobsTest.resource("h_x86_64.o").toPath());
        ByteBuffer header = ByteBuffer.wrap(object).order(ByteOrder.LITTLE_ENDIAN);
        // Load commands follow the 32-byte mach_header_64, whose ncmds sits at offset 16; each
        // command's cmdsize, at its own offset 4, steps the walk to the next one.
        for (int i = 0, at = 32; i < header.getInt(16); i++, at += header.getInt(at + 4)) {
            if (2 == header.getInt(at)) { // LC_SYMTAB: the n_type of its first nlist entry
                // symoff sits 8 bytes into LC_SYMTAB, n_type is byte 4 of an nlist entry, and 0x01
                // is N_UNDF with N_EXT, an undefined external.
                object[header.getInt(at + 8) + 4] = 0x01;
            }
        }
        File undefined = tmp.newFile("u.o");
        Files.write(undefined.toPath(), object);
        MachOParser parser = MachOParser.open(undefined.getPath(), 0);
        assertNotNull(parser);
        // open still succeeds, but the symbol table ends up empty.
        assertEquals(0, parser.getSymbolTable().getSymbolCount());

        // a DWARF 5 line program (its header lays out otherwise) gives no rows
        ByteBuffer unit = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        unit.putInt(0).putShort((short) 5).put((byte) 8).put((byte) 0).putInt(0)
                .put(new byte[]{1, 1, 1, -5, 14, 13, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 1})
                .put(new byte[]{1, 1, 8, 1, '/', 's', 0, 2, 1, 8, 2, 11, 1, 't', '.', 'c', 0, 0})
                .put(new byte[]{0, 9, 2, (byte) 0x90, 2, 0, 0, 1, 0, 0, 0, 1, 0x21, 0, 1, 1});
        // Both lengths are patched after the body is written: unit_length excludes its own 4
        // bytes, hence position minus 4, and header_length sits at offset 8, after version,
        // address size and segment selector.
        unit.putInt(0, unit.position() - 4).putInt(8, 36); // unit length, header length
        File line = tmp.newFile("line");
        Files.write(line.toPath(), unit.array());
        DebugLineParser lines = new DebugLineParser(line.getPath(), 0, unit.position());
        lines.setAddressBits(64);
        // getLines gives null rather than rows built from a header it cannot lay out.
        assertNull(lines.getLines(0));
        lines.releaseReader();
    }
}
