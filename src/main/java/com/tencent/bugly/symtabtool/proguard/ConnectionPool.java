package com.tencent.bugly.symtabtool.proguard;

import org.apache.http.HttpConnection;

import java.util.concurrent.TimeUnit;

/**
 * Takes back a connection that a ConnectionHolder lets go: reusable with its state for the given
 * time, or (null state, 0) when it was closed.
 */
interface ConnectionPool
{
    void releaseConnection(HttpConnection connection, Object state, long validDuration, TimeUnit timeUnit);
}
