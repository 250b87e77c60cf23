package com.tencent.bugly.symtabtool.proguard;

/**
 * The log that a ConnectionHolder reports to.
 */
interface LogFacade
{
    boolean isDebugEnabled();

    void debug(String message);

    void debug(String message, Throwable throwable);
}
