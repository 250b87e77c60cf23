package com.tencent.bugly.symtabtool.proguard;

import org.apache.http.HttpEntity;
import org.apache.http.conn.EofSensorInputStream;
import org.apache.http.conn.EofSensorWatcher;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * A response entity bound to its connection: reading its content to the end (or closing it)
 * releases the connection to its pool, a failed read aborts it.
 */
final class ConnectionBoundEntity extends HttpEntityWrapper implements EofSensorWatcher
{
    private final ConnectionHolder connectionHolder;

    ConnectionBoundEntity(HttpEntity entity, ConnectionHolder connectionHolder)
    {
        super(entity);
        this.connectionHolder = connectionHolder;
    }

    @Override
    public InputStream getContent() throws IOException
    {
        return new EofSensorInputStream(wrappedEntity.getContent(), this);
    }

    @Override
    public boolean eofDetected(InputStream wrapped) throws IOException
    {
        wrapped.close();
        connectionHolder.releaseConnection();
        return false;
    }

    @Override
    public boolean streamClosed(InputStream wrapped) throws IOException
    {
        return eofDetected(wrapped);
    }

    @Override
    public boolean streamAbort(InputStream wrapped)
    {
        connectionHolder.abortConnection();
        return false;
    }
}
