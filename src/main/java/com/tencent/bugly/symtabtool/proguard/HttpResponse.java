package com.tencent.bugly.symtabtool.proguard;

import java.io.Closeable;

/**
 * A response message that is closed when done with, letting its connection go.
 */
interface HttpResponse extends HttpMessage, Closeable
{
}
