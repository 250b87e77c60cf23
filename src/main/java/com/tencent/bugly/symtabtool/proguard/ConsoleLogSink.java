package com.tencent.bugly.symtabtool.proguard;

/**
 * Prints the tool's log to the console: info to standard output, warnings and errors to standard
 * error. An exception is one line, or its stack trace in debug mode.
 */
public class ConsoleLogSink
{
    public ConsoleLogSink()
    {
    }

    void print(String level, String message)
    {
        ("info".equals(level) ? System.out : System.err).println("[" + level + "] " + message);
    }

    void print(Throwable throwable, boolean debug)
    {
        if (debug)
            throwable.printStackTrace();
        else
            print("error", throwable.toString());
    }
}
