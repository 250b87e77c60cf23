/*
 * Wraps file mapping, opening and closing so that each failure is logged through DebugLog and
 * turned into null or false, which callers must check. openReaders builds on openReader and
 * closeReaders and releases the readers it already opened when one file fails, and the close
 * methods report false instead of throwing.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

/**
 * File helpers that log a failure and answer null or false instead of throwing. Readers and
 * writers use UTF-8.
 */
final class FileUtils
{
    // a read-only map of exactly [offset, offset + size) of the file
    static MappedByteBuffer mapFile(String path, long offset, long size)
    {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // The mapping stays valid after the file is closed by the try block. RuntimeException
            // is caught as well, because map throws IllegalArgumentException for a negative offset
            // or size, or for a size above Integer.MAX_VALUE.
            return file.getChannel().map(FileChannel.MapMode.READ_ONLY, offset, size);
        } catch (IOException | RuntimeException e) {
            DebugLog.logException(e);
            return null;
        }
    }

    static File createTempFile(String prefix, String suffix)
    {
        try {
            // The file is created empty in the default temporary directory; a prefix shorter than
            // three characters makes File.createTempFile throw IllegalArgumentException out of
            // this method.
            return File.createTempFile(prefix, suffix);
        } catch (IOException e) {
            DebugLog.logException(e);
            return null;
        }
    }

    static BufferedReader openReader(File file)
    {
        try {
            return Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            DebugLog.logException(e);
            return null;
        }
    }

    // null if any file fails to open; those opened already are closed again
    static Vector<BufferedReader> openReaders(Vector<File> files)
    {
        Vector<BufferedReader> readers = new Vector<>();
        for (File file : files) {
            BufferedReader reader = openReader(file);
            if (null == reader) {
                closeReaders(readers);
                return null;
            }
            readers.add(reader);
        }
        return readers;
    }

    static BufferedWriter openWriter(File file)
    {
        try {
            return Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            DebugLog.logException(e);
            return null;
        }
    }

    static boolean closeReader(BufferedReader reader)
    {
        try {
            reader.close();
            return true;
        } catch (IOException e) {
            DebugLog.logException(e);
            return false;
        }
    }

    static boolean closeReaders(Vector<BufferedReader> readers)
    {
        boolean closed = true;
        // &= still closes the remaining readers after one fails; the result is true only if every
        // close succeeded, and true for an empty vector.
        for (BufferedReader reader : readers)
            closed &= closeReader(reader);
        return closed;
    }

    static boolean closeWriter(BufferedWriter writer)
    {
        try {
            writer.close();
            return true;
        } catch (IOException e) {
            DebugLog.logException(e);
            return false;
        }
    }
}
