/*
 * Converts signed bytes to unsigned values and to hex text.
 */
package com.tencent.bugly.symtabtool.proguard;

final class OpcodeUtil
{
    static long toUnsigned(byte b)
    {
        // Masking undoes sign extension: byte -1 becomes 255.
        return b & 0xffL;
    }

    // lower-case hex, no separators
    static String toHex(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes)
            builder.append(String.format("%02x", b & 0xff));
        return builder.toString();
    }
}
