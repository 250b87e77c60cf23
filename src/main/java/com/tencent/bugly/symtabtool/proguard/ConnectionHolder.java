/*
 * Wraps one pooled HTTP client connection and settles, once only, how it goes back to the
 * connection manager. Callers first mark it reusable or not and give it a state object and a
 * keep-alive time. Then releaseConnection either hands it back for reuse or closes it, while
 * abortConnection, cancel and close shut it down at once. The released flag is checked and set
 * under a lock on the connection, so the first of these calls to run is the only one that has any
 * effect.
 */
package com.tencent.bugly.symtabtool.proguard;

import org.apache.commons.logging.Log;
import org.apache.http.HttpClientConnection;
import org.apache.http.concurrent.Cancellable;
import org.apache.http.conn.HttpClientConnectionManager;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

final class ConnectionHolder implements Cancellable, Closeable {
    private final Log                         log;
    private final HttpClientConnectionManager pool;
    private final HttpClientConnection        connection;

    /**
     * Volatile because isReusable, isReleased and cancel read these without taking the connection
     * lock.
     */
    private volatile boolean  reusable;
    private volatile Object   state;
    private volatile long     validDuration;
    private volatile TimeUnit timeUnit;
    private volatile boolean  released;

    public ConnectionHolder(Log log, HttpClientConnectionManager pool, HttpClientConnection connection) {
        this.log        = log;
        this.pool       = pool;
        this.connection = connection;
    }

    public final boolean isReusable() {
        return reusable;
    }

    public final void markReusable() {
        reusable = true;
    }

    public final void markNotReusable() {
        reusable = false;
    }

    public final void setState(final Object state) {
        this.state = state;
    }

    public final void setValidFor(long duration, TimeUnit timeUnit) {
        synchronized (connection) {
            validDuration = duration;
            this.timeUnit = timeUnit;
        }
    }

    public final void releaseConnection() {
        synchronized (connection) {
            if (released) {
                return;
            }
            released = true;
            if (reusable) {
                // When setValidFor was never called, this passes a duration of 0 and a null time
                // unit.
                pool.releaseConnection(connection, this.state, validDuration, timeUnit);
            } else {
                try {
                    connection.close();
                    log.debug("Connection discarded");
                } catch (IOException e) {
                    if (log.isDebugEnabled()) {
                        log.debug(e.getMessage(), e);
                    }
                } finally {
                    // Runs even when close throws, so the manager always gets the connection back,
                    // with no state and zero validity.
                    pool.releaseConnection(connection, null, 0, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    public final void abortConnection() {
        synchronized (connection) {
            if (released) {
                return;
            }
            released = true;
            try {
                // Unlike the close in releaseConnection, this uses shutdown and then hands the
                // connection back as not reusable.
                connection.shutdown();
                log.debug("Connection discarded");
            } catch (IOException e) {
                if (log.isDebugEnabled()) {
                    log.debug(e.getMessage(), e);
                }
            } finally {
                pool.releaseConnection(connection, null, 0, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public final boolean cancel() {
        // Read before abortConnection sets the flag, so the result is true only when no release or
        // abort had happened before this call.
        boolean alreadyReleased = released;
        log.debug("Cancelling request execution");
        abortConnection();
        return !alreadyReleased;
    }

    public final boolean isReleased() {
        return released;
    }

    @Override
    public final void close() throws IOException {
        abortConnection();
    }
}
