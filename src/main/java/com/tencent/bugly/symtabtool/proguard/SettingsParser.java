package com.tencent.bugly.symtabtool.proguard;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a settings file of "key=value" lines. Keys are lower-cased, keys and values trimmed;
 * blank lines, lines starting with '#' and lines without '=' are skipped.
 */
public final class SettingsParser
{
    private final Map<String, String> settings = new HashMap<>();

    private SettingsParser()
    {
    }

    // null when the file is missing or unreadable
    public static SettingsParser parse(String path)
    {
        SettingsParser parser = new SettingsParser();
        try {
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                int index = line.indexOf('=');
                if (line.trim().startsWith("#") || index < 0)
                    continue;
                parser.settings.put(line.substring(0, index).trim().toLowerCase(), line.substring(index + 1).trim());
            }
        } catch (IOException | RuntimeException e) {
            DebugLog.logException(e);
            return null;
        }
        return parser;
    }

    public Map<String, String> getSettings()
    {
        return settings;
    }
}
