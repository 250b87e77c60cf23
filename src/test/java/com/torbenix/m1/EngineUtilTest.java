/*
 * Tests EjoyUtil's zip helpers and getBatteryUtil under Robolectric, using small zips written into
 * a JUnit temporary folder. The helpers cover size detection by name pattern, whole unzip,
 * free-space lookup, and a stepwise task. The stepwise task is opened with createUnzipTask,
 * advanced with doStepUnzipFileTask until it returns null, and ended with closeUnzipTask. That
 * task is global, since a second create fails while one is open, so each test closes it.
 * openHandles checks through /proc/self/fd that unzip2 leaves no handle open on the zip.
 */
package com.torbenix.m1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EngineUtilTest {
    /**
     * TemporaryFolder deletes its files after each test, so zips and outputs never carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A zip of "img/" (a folder entry), "img/a.txt" and "b.txt", or the given entries. */
    File zip(String... entries) throws Exception {
        // Each entry is "name:text", split at ':'. A name with no text gets no bytes, so "img/"
        // becomes a directory entry, and "img/a.txt:hello" becomes a 5-byte file.
        if (entries.length == 0) entries = new String[]{"img/", "img/a.txt:hello", "b.txt:abc"};
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String e : entries) {
                String[] nameText = e.split(":");
                out.putNextEntry(new ZipEntry(nameText[0]));
                if (nameText.length > 1) out.write(nameText[1].getBytes());
                out.closeEntry();
            }
        }
        return zip;
    }

    /** How many of this process's open files are the given file (Linux: /proc/self/fd). */
    static long openHandles(File file) throws Exception {
        // Linux only: each entry under /proc/self/fd is a link to an open file. Any link that
        // cannot be read counts as no match, and the count of matches is returned.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file.toPath());
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    static String read(File dir, String name) throws Exception {
        // Reads the whole file with the platform's default charset.
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void batteryZipSizeWholeUnzipAndFreeSpace() throws Exception {
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Initialize must come before the broadcast so the level is received. idleMainLooper then
        // delivers the broadcast before the level is read.
        getBatteryUtil.Initialize();
        game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
        ShadowLooper.idleMainLooper();
        assertEquals(57, getBatteryUtil.getBattery());

        File zip = zip();
        // The pattern ".*" matches every entry: 5 bytes of "hello" plus 3 of "abc" gives 8, and
        // the folder entry adds nothing.
        assertEquals(8, EjoyUtil.detectUnzipSize(zip.getPath(), ".*"));
        // "img/.*" matches only "img/" and "img/a.txt", so only the 5 bytes of "hello" count.
        assertEquals(5, EjoyUtil.detectUnzipSize(zip.getPath(), "img/.*"));
        File out = new File(tmp.getRoot(), "out");
        assertTrue(EjoyUtil.unzip(zip.getPath(), out.getPath()));
        assertEquals("hello", read(out, "img/a.txt"));
        assertEquals("abc", read(out, "b.txt"));

        // The arguments register 100 blocks in total, 50 free and 40 available. The expected 40 ×
        // BLOCK_SIZE shows that getSDFreeSize counts available blocks, not free ones.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 40);
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, EjoyUtil.getSDFreeSize());
    }

    @Test
    public void stepwiseUnzipGoesEntryByEntry() throws Exception {
        File out = new File(tmp.getRoot(), "steps");
        assertTrue(EjoyUtil.createUnzipTask(zip().getPath(), out.getPath(), ".*"));
        // The first task is still open, so a second one is refused.
        assertFalse("one task at a time", EjoyUtil.createUnzipTask(zip().getPath(), out.getPath(), ".*"));
        List<String> steps = new ArrayList<>();
        // Each call returns one step as a string array, and null ends the task.
        for (String[] step; (step = EjoyUtil.doStepUnzipFileTask()) != null; ) {
            steps.add(String.join(" ", step));
        }
        // Closing frees the global task so later tests can create their own.
        EjoyUtil.closeUnzipTask();
        // The folder yields one "directory" step with nulls. Each file yields two steps, and only
        // the last column grows, from 0 to the entry's size, e.g. "b.txt 3 0" then "b.txt 3 3".
        assertEquals("[directory img null null, file img/a.txt 5 0, file img/a.txt 5 5, "
                + "file b.txt 3 0, file b.txt 3 3]", steps.toString());
        assertEquals("hello", read(out, "img/a.txt"));
        assertEquals("abc", read(out, "b.txt"));
    }

    @Test
    public void stepwiseUnzipMovesOnWhenAFileCannotBeWritten() throws Exception {
        // the target folder would lie inside a plain file, so no entry's file can be made
        File out = new File(tmp.newFile(), "steps");
        assertTrue(EjoyUtil.createUnzipTask(zip().getPath(), out.getPath(), ".*"));
        List<String> steps = new ArrayList<>();
        try {
            // The cap of 10 steps ends the loop even if stepping never returns null.
            for (String[] step; (step = EjoyUtil.doStepUnzipFileTask()) != null && steps.size() < 10; ) {
                steps.add(String.join(" ", step));
            }
        } finally {
            // Closing in finally keeps a failed assertion from leaving the global task open.
            EjoyUtil.closeUnzipTask();
        }
        // The folder step is still reported. Each file then yields a step of four nulls before
        // stepping returns null.
        assertEquals("[directory img null null, null null null null, null null null null]", steps.toString());
    }

    @Test
    public void unzip2WritesFoldersAndUnzipRefusesEntriesOutsideTheTarget() throws Exception {
        File out = new File(tmp.getRoot(), "whole");
        // The file entry comes before its folder entry, so unzip2 has to create img/ before it
        // writes a.txt.
        File zip = zip("img/a.txt:hello", "img/", "b.txt:abc");
        EjoyUtil.unzip2(zip.getPath(), out.getPath());
        assertEquals("hello", read(out, "img/a.txt"));
        assertEquals("abc", read(out, "b.txt"));
        // A count of zero means unzip2 left no descriptor open on the zip.
        assertEquals("the zip is closed", 0, openHandles(zip));

        File target = new File(tmp.getRoot(), "target");
        // "../evil.txt" resolves outside the target, so unzip returns false.
        assertFalse(EjoyUtil.unzip(zip("../evil.txt:x").getPath(), target.getPath()));
        // Nothing may be written into the folder above the target either.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }
}
