/*
 * Keeps the tool's log state in static fields: error, warn and info tag a message with a level and
 * pass it through log to the sink, while exception hands over a throwable together with the debug
 * flag, which the sink uses to choose between one line and a stack trace.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.util.IllegalFormatException;

/**
 * The tool's log. Messages are String.format patterns; they go to the sink that is set, and
 * nowhere while none is.
 */
public final class DebugLog
{
    private static ConsoleLogSink sink = null;
    private static boolean debugEnabled = false;

    public static void setSink(ConsoleLogSink logSink)
    {
        sink = logSink;
    }

    public static void setDebugEnabled(boolean enabled)
    {
        debugEnabled = enabled;
    }

    private static void log(String level, String format, Object... args)
    {
        if (null == sink)
            return;
        String message = format;
        try {
            // Only a call with arguments formats the pattern, so a message without them that holds
            // a % is printed unchanged.
            if (args.length > 0)
                message = String.format(format, args);
        } catch (IllegalFormatException e) {
            // the pattern is printed as it is
        }
        sink.print(level, message);
    }

    public static void error(String format, Object... args)
    {
        log("error", format, args);
    }

    public static void warn(String format, Object... args)
    {
        log("warn", format, args);
    }

    public static void info(String format, Object... args)
    {
        log("info", format, args);
    }

    public static void exception(Throwable throwable)
    {
        if (null != sink)
            sink.print(throwable, debugEnabled);
    }

    public static void logException(Throwable throwable)
    {
        exception(throwable);
    }
}
