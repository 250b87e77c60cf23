/*
 * Wraps a response message together with the ConnectionHolder for its connection. Apart from close
 * and toString, each method forwards to the wrapped message. At construction, a streaming entity
 * is replaced by a ConnectionBoundEntity tied to the holder. close aborts the connection through
 * the holder rather than returning it to the pool for reuse.
 */
package com.tencent.bugly.symtabtool.proguard;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.StatusLine;
import org.apache.http.message.HeaderGroup;
import org.apache.http.params.HttpParams;

import java.io.IOException;

final class HttpResponseProxy implements HttpResponse {
    private final HttpMessage      response;
    private final ConnectionHolder connectionHolder;

    public HttpResponseProxy(HttpMessage response, ConnectionHolder ch) {
        this.response         = response;
        this.connectionHolder = ch;

        // Only a streaming entity is wrapped, and only when there is a holder; other entities and
        // a null entity are left as they are. setEntity changes the passed-in message itself, so
        // the caller's object sees the new entity too.
        HttpEntity entity = response.getEntity();
        if (entity != null && entity.isStreaming() && ch != null) {
            response.setEntity(new ConnectionBoundEntity(entity, ch));
        }
    }

    @Override
    public final void close() throws IOException {
        // With no holder there is no connection to end, and close does nothing. Otherwise
        // abortConnection shuts the connection down, and the released flag makes a second close
        // harmless.
        if (connectionHolder != null) {
            connectionHolder.abortConnection();
        }
    }

    @Override
    public final StatusLine getStatusLine() {
        return response.getStatusLine();
    }

    @Override
    public final HttpEntity getEntity() {
        return response.getEntity();
    }

    @Override
    public final void setEntity(HttpEntity entity) {
        // Goes straight to the wrapped message, so an entity set here is not tied to the holder
        // the way the constructor ties a streaming one.
        response.setEntity(entity);
    }


    @Override
    public final HeaderGroup getHeaderGroup() {
        return response.getHeaderGroup();
    }

    @Override
    public final boolean containsHeader(String name) {
        return response.containsHeader(name);
    }

    @Override
    public final Header[] getHeaders(String name) {
        return response.getHeaders(name);
    }

    @Override
    public final Header getFirstHeader(String name) {
        return response.getFirstHeader(name);
    }

    @Override
    public final Header[] getAllHeaders() {
        return response.getAllHeaders();
    }

    @Override
    public final void addHeader(Header header) {
        response.addHeader(header);
    }

    @Override
    public final void setHeader(String name, String value) {
        response.setHeader(name, value);
    }

    @Override
    public final void addHeaderValue(String name, String value) {
        response.addHeaderValue(name, value);
    }

    @Override
    public final void setHeaders(Header[] headers) {
        response.setHeaders(headers);
    }

    @Override
    public final void removeHeaders(String name) {
        response.removeHeaders(name);
    }

    @Override
    public final HttpRequest getLocale() {
        return response.getLocale();
    }

    @Override
    public final HttpRequest getRequestLine(String name) {
        return response.getRequestLine(name);
    }

    @Override
    @Deprecated
    public final HttpParams getParams() {
        return response.getParams();
    }

    @Override
    public final String toString() {
        // Wraps the wrapped message's own text so that logs show which response the proxy holds.
        return "HttpResponseProxy{" + response + "}";
    }
}
