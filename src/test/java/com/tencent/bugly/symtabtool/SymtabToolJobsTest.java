/*
 * Runs the symbol-table tool end to end through SymtabToolIos.main on a fat two-slice dSYM and
 * checks the zip it writes. Each test calls run, which captures standard output, and then reads
 * the archive back with entries. entries turns every entry into an ISO-8859-1 string, so text rows
 * can be matched and binary files compared byte for byte. The tests cover per-slice symbol text,
 * an inlined call with no call line, raw packing with -dsym, an upload to a local HTTP server
 * named in a settings file, and the rules for options and settings.
 */
package com.tencent.bugly.symtabtool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tencent.bugly.symtabtool.ios.SymtabToolIos;
import com.tencent.bugly.symtabtool.ios.ToolOptions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import standin.SymbolUploadServer;

/**
 * Jobs T1-T4 through SymtabToolIos.main, on the inputs in src/test/resources/symtab (made by its
 * make.sh): t.dSYM, whose DWARF file is fat (x86_64 and arm64), built from t.c and h.c.
 */
public class SymtabToolJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resolves a name under the classpath folder /symtab; a missing name makes getResource return
     * null, so toURI throws and the test fails at once.
     */
    public static File resource(String name) throws Exception {
        return new File(SymtabToolJobsTest.class.getResource("/symtab/" + name).toURI());
    }

    /**
     * Maps each entry name to its contents, sorted by name; ISO-8859-1 maps every byte 0-255 to
     * one char and back, so getBytes with that charset gives the original bytes again.
     */
    static Map<String, String> entries(String zipPath) throws Exception {
        Map<String, String> entries = new TreeMap<>();
        try (ZipFile zip = new ZipFile(zipPath)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), "ISO-8859-1"));
            }
        }
        return entries;
    }

    /**
     * Swaps System.out for an autoflushing buffer around main and restores it in finally, so a
     * throwing main still leaves later output on the real stream.
     */
    static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            SymtabToolIos.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void t1_dsymBundleGivesSymbolLinesPerSlice() throws Exception {
        String out = new File(tmp.getRoot(), "out.zip").getPath();
        String printed = run("-i", resource("t.dSYM").getPath(), "-o", out);

        // getSymtabFileName reports the zip just built, and the tool prints that same path.
        assertEquals(out, SymtabToolIos.getSymtabFileName());
        assertTrue(printed.contains(out));
        Map<String, String> entries = entries(out);
        assertEquals(2, entries.size());
        // Entry names are the DWARF file's bundle path plus the arch and an underscore; the rest
        // is not pinned, so startsWith picks each slice.
        String x86 = entries.entrySet().stream().filter(e -> e.getKey().startsWith("t.dSYM/Contents/Resources/DWARF/t_x86_64_")).findFirst().get().getValue();
        String arm = entries.entrySet().stream().filter(e -> e.getKey().startsWith("t.dSYM/Contents/Resources/DWARF/t_arm64_")).findFirst().get().getValue();
        for (String text : new String[]{x86, arm}) {
            assertTrue(text.contains("TextBase: 100000000\n"));
            // (?s) lets .* cross newlines, so the UUID line may sit anywhere in the text; the UUID
            // must be 32 lowercase hex digits.
            assertTrue(text.matches("(?s).*UUID: [0-9a-f]{32}\n.*"));
            // DWARF functions with file:line, an inlined call at its call site, and a function
            // that only the symtab names (h.c has no debug info)
            assertTrue(text.contains("\tadd\t./t.c:12\n"));
            assertTrue(text.contains("\ttwice\t./t.c:3\n"));
            assertTrue(text.contains("\tmain\t./t.c:17\tinc\n"));
            // A symtab-only row has start and end addresses and the raw name with its leading
            // underscore, but no file:line column.
            assertTrue(text.matches("(?s).*\n[0-9a-f]+\t[0-9a-f]+\t_helper\n.*"));
        }
        assertTrue(x86.contains("Arch: x86_64\n") && x86.contains("\n100000290\t10000029e\tadd\t./t.c:11\n"));
        assertTrue(arm.contains("Arch: arm64\n"));
    }

    @Test
    public void t1_inlinedCallWithoutCallLine() throws Exception {
        // the inlined call's DIEs carry no DW_AT_call_line: its abbrev's call_file (0x58), call_line
        // (0x59), call_column (0x57), each data1 (0x0b), names call_column in call_line's place
        byte[] dwarf = Files.readAllBytes(resource("t.dSYM/Contents/Resources/DWARF/t").toPath());
        // The replacement has the same length, so every offset in the Mach-O and DWARF data stays
        // valid after the patch.
        String text = new String(dwarf, "ISO-8859-1").replace("X\013Y\013W\013", "X\013W\013W\013");
        File file = tmp.newFile("t");
        Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
        String out = new File(tmp.getRoot(), "inl.zip").getPath();
        // The input is the bare DWARF file rather than the bundle, and the tool still gives one
        // entry per slice.
        run("-i", file.getPath(), "-o", out);

        Map<String, String> entries = entries(out);
        assertEquals(2, entries.size());
        for (String symbols : entries.values()) {
            assertTrue(symbols, symbols.contains("\tmain\t./t.c:0\tinc\n"));
        }
    }

    @Test
    public void t2_dsymOptionPacksTheFilesAsTheyAre() throws Exception {
        String out = new File(tmp.getRoot(), "raw.zip").getPath();
        // With -dsym no symbols are extracted, and the bundle's one DWARF file is stored under its
        // bundle-relative path.
        run("-i", resource("t.dSYM").getPath(), "-o", out, "-dsym");

        Map<String, String> entries = entries(out);
        assertEquals(1, entries.size());
        byte[] dwarf = Files.readAllBytes(resource("t.dSYM/Contents/Resources/DWARF/t").toPath());
        // The comparison is byte for byte, through the ISO-8859-1 round trip in entries.
        assertArrayEquals(dwarf, entries.get("t.dSYM/Contents/Resources/DWARF/t").getBytes("ISO-8859-1"));
    }

    @Test
    public void t3_uploadSendsTheZipToTheAddressInSettings() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port; the socket is closed again so the upload server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File stored = tmp.newFolder("stored");
        HttpServer server = SymbolUploadServer.start(port, stored);
        try {
            File settings = tmp.newFile("settings.txt");
            // The upload address comes only from the settings file, while -u switches the upload
            // on and -id, -key, -version and -package go with it.
            Files.writeString(settings.toPath(), "url=http://127.0.0.1:" + port + "/upload\n");
            String out = new File(tmp.getRoot(), "up.zip").getPath();
            String printed = run("-i", resource("t.dSYM").getPath(), "-o", out, "-s", settings.getPath(),
                    "-u", "-id", "app1", "-key", "k1", "-version", "1.0", "-package", "com.example.t");

            // The server must have kept an exact copy of the local zip under its own file name in
            // stored.
            assertArrayEquals(Files.readAllBytes(new File(out).toPath()), Files.readAllBytes(new File(stored, "up.zip").toPath()));
            assertTrue(printed, printed.contains("Upload answer (HTTP 200)") && printed.contains("\"appId\":\"app1\""));
        } finally {
            // stop(0) ends the server at once, even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void t4_optionsAndSettings() throws Exception {
        // no input: usage, and nothing to build
        assertNull(ToolOptions.create(new String[]{"-u"}));
        assertTrue(run().contains("Usage"));

        // the settings file fills what the options before -s left unset; keys in any case
        File settings = tmp.newFile("s.txt");
        // The file mixes a # comment line, spaces around '=' and keys in mixed case; Input names a
        // thin binary, so exactly one dSYM file results.
        Files.writeString(settings.toPath(), "# test\nInput = " + resource("t_x86_64").getPath() + "\nOutput=other.zip\nUpload=true\n");
        String fromOption = new File(tmp.getRoot(), "option.zip").getPath();
        ToolOptions options = ToolOptions.create(new String[]{"-o", fromOption, "-s", settings.getPath()});
        // -o came before -s, so the settings file's Output=other.zip does not replace it.
        assertEquals(fromOption, options.getOutputPath());
        assertEquals(1, options.getDsymFiles().size());
        assertTrue(options.isUpload());
    }
}
