package com.tencent.bugly.symtabtool.proguard;

import java.io.File;

/**
 * What one upload sends: the fields, the zip file and its name, and the address (url) to send to.
 */
public class UploadParams
{
    public String appId;
    public String appKey;
    public String version;
    public String packageName;
    public String bugly;
    public String platform;
    public boolean rqd;
    public File file;
    public String fileName;
    public String url;

    public UploadParams()
    {
    }
}
