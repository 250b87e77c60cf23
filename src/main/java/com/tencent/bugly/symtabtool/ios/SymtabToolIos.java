/*
 * Command-line entry point that turns dSYM input into a symbol table file and can upload it. main
 * installs a console log sink first, then lets ToolOptions parse the arguments, and stops if that
 * returns null. It then enables debug logging as requested, asks LebReader.buildSymtab for the
 * output path, and stops on null. The path is kept in a static field readable through
 * getSymtabFileName; when upload is on, option values are copied into UploadParams for
 * LebReader.upload.
 */
package com.tencent.bugly.symtabtool.ios;

import com.tencent.bugly.symtabtool.proguard.ConsoleLogSink;
import com.tencent.bugly.symtabtool.proguard.DebugLog;
import com.tencent.bugly.symtabtool.proguard.LebReader;
import com.tencent.bugly.symtabtool.proguard.UploadParams;

import java.io.File;

public class SymtabToolIos {
    public static final String SYMTAB_TOOL_VERSION = "2.4.3";

    private static String symtabFileName;
    /**
     * When true, main discards its real arguments and runs with the fixed list below.
     */
    public static boolean isDebug;

    public static String getSymtabFileName() {
        return symtabFileName;
    }

    public static void main(String[] args) {
        DebugLog.setSink(new ConsoleLogSink());
        if (isDebug) {
            args = new String[]{"-d", "-u", "-package", "com.tencent.bugly.demo", "-version", "5.0", "-id", "YOUR_APP_ID", "-key", "YOUR_APP_KEY", "-i", "..\\TestLibs\\iOS\\test.app.dSYM", "-dsym"};
        }
        ToolOptions options = ToolOptions.create(args);
        if (options == null) {
            return;
        }
        System.out.println("\nBugly Symtab Tool for iOS: " + SYMTAB_TOOL_VERSION);
        DebugLog.setDebugEnabled(options.isDebug());
        String outputPath = LebReader.buildSymtab(options);
        if (outputPath == null) {
            return;
        }
        symtabFileName = outputPath;
        System.out.println("Symbol table file: " + outputPath);
        if (options.isUpload()) {
            UploadParams uploadParams = new UploadParams();
            uploadParams.appId = options.getAppId();
            uploadParams.appKey = options.getAppKey();
            uploadParams.version = options.getVersion();
            uploadParams.packageName = options.getPackageName();
            uploadParams.bugly = options.bugly;
            // Fixed platform value; it is not taken from the options.
            uploadParams.platform = "2";
            uploadParams.rqd = options.isRqd();
            uploadParams.file = new File(symtabFileName);
            uploadParams.fileName = uploadParams.file.getName();
            uploadParams.url = options.getUploadUrl();
            LebReader.upload(uploadParams);
        }
    }
}
