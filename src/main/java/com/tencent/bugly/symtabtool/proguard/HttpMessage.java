/*
 * Mirrors the Apache HttpCore response accessors: the status line, an entity that can be replaced,
 * header lookup and editing by name, and the deprecated parameter object. HttpResponse extends it
 * with Closeable.
 */
package com.tencent.bugly.symtabtool.proguard;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.StatusLine;
import org.apache.http.message.HeaderGroup;
import org.apache.http.params.HttpParams;

/**
 * A response message as HttpResponseProxy forwards it: status, entity and headers.
 */
interface HttpMessage
{
    StatusLine getStatusLine();

    HttpEntity getEntity();

    void setEntity(HttpEntity entity);

    HeaderGroup getHeaderGroup();

    boolean containsHeader(String name);

    Header[] getHeaders(String name);

    Header getFirstHeader(String name);

    Header[] getAllHeaders();

    void addHeader(Header header);

    void setHeader(String name, String value);

    void addHeaderValue(String name, String value);

    void setHeaders(Header[] headers);

    void removeHeaders(String name);

    HttpRequest getLocale();

    HttpRequest getRequestLine(String name);

    @Deprecated
    HttpParams getParams();
}
