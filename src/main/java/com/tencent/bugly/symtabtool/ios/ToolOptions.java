/*
 * Gathers run settings from command-line arguments and from key/value settings files, and decides
 * whether there is enough input to run. create makes a fresh instance and calls parseArgs, which
 * applies arguments left to right. A -s option loads its settings file at that point, and settings
 * only fill fields still unset, so values given earlier win while later arguments overwrite. If no
 * -s appears, settings.txt beside the jar is loaded after the loop. create returns the instance
 * only when setInput has run with a non-null path; otherwise usage text is printed and null is
 * returned.
 */
package com.tencent.bugly.symtabtool.ios;

import com.tencent.bugly.symtabtool.proguard.DebugLog;
import com.tencent.bugly.symtabtool.proguard.MachOHeader;
import com.tencent.bugly.symtabtool.proguard.SettingsParser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Vector;

public class ToolOptions {

    /**
     * Holds the dSYM files found by every setInput call; entries accumulate across repeated -i
     * options and are never removed.
     */
    private Vector<File> dsymFiles = new Vector<>();
    private String outputPath = null;
    /**
     * Both are overwritten by each setInput call, so with several inputs they describe the last
     * one; inputDir always ends with the file separator.
     */
    private String inputName = null;
    private String inputDir = null;
    private String appId = null;
    private String appKey = null;
    private String packageName = null;
    private String version = null;
    private boolean upload = false;
    private boolean debug = false;
    /**
     * Read directly by SymtabToolIos; the value "2.x" selects the shorter usage text.
     */
    public String bugly = null;
    private boolean dsymOnly = false;
    private boolean rqd = false;
    private String uploadUrl = null;

    private ToolOptions() {
    }

    public final boolean isDebug() {
        return this.debug;
    }

    public final boolean isRqd() {
        return this.rqd;
    }

    public final boolean isDsymOnly() {
        return this.dsymOnly;
    }

    public final boolean isUpload() {
        return this.upload;
    }

    /**
     * Returns the field itself, so changes made by the caller alter this object's list.
     */
    public final Vector<File> getDsymFiles() {
        return this.dsymFiles;
    }

    public final String getOutputPath() {
        return this.outputPath;
    }

    /**
     * Appends only when outputPath names an existing directory: with outputPath "out" as a
     * directory and fileName "a.zip", the field becomes "out" + separator + "a.zip". Otherwise it
     * is left as is, possibly null. The field itself is changed, so later getOutputPath calls see
     * the longer path.
     */
    public final String appendOutputFileName(String fileName) {
        if (!(this.outputPath == null || fileName == null || !new File(this.outputPath).isDirectory())) {
            this.outputPath += File.separator + fileName;
        }
        return this.outputPath;
    }

    public final String getInputDir() {
        return this.inputDir;
    }

    public final String getInputName() {
        return this.inputName;
    }

    public final String getAppId() {
        return this.appId;
    }

    public final String getAppKey() {
        return this.appKey;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final String getVersion() {
        return this.version;
    }

    public final String getUploadUrl() {
        return this.uploadUrl;
    }

    /**
     * Walks a directory recursively, adding each file that MachOHeader.isDsym accepts; a file
     * whose canonical path cannot be resolved is logged and skipped. Given a plain file, only that
     * file is tested. The result tells whether the list holds anything at all, including files
     * from earlier calls, and the results of the recursive calls are ignored.
     */
    private boolean collectDsymFiles(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (child.isDirectory()) {
                    collectDsymFiles(child);
                } else {
                    try {
                        if (MachOHeader.isDsym(child.getCanonicalPath())) {
                            this.dsymFiles.add(child);
                        }
                    } catch (IOException e) {
                        DebugLog.logException(e);
                    }
                }
            }
        } else {
            try {
                if (MachOHeader.isDsym(file.getCanonicalPath())) {
                    this.dsymFiles.add(file);
                } else {
                    DebugLog.error("The file is not a dSYM file!");
                }
            } catch (IOException e) {
                DebugLog.logException(e);
            }
        }
        return !this.dsymFiles.isEmpty();
    }

    private synchronized boolean setInput(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // These are assigned before the search, so they are set even when no dSYM is found.
        this.inputName = file.getName();
        this.inputDir = file.getAbsoluteFile().getParent() + File.separator;
        if (!collectDsymFiles(file)) {
            DebugLog.error("There is no dSYM file in the path: %s", path);
            return false;
        }
        return true;
    }

    private synchronized boolean setOutput(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // Warns only for an existing file lacking the suffix; a path that does not exist yet, or
        // is a directory, is accepted silently.
        if (file.isFile() && !path.endsWith(".zip")) {
            DebugLog.warn("The output specified hasn't suffix of zip!");
        }
        this.outputPath = file.getPath();
        return true;
    }

    private synchronized boolean loadSettings(String path) {
        if (path == null) {
            return false;
        }
        // On a null parser nothing is changed and false is returned.
        SettingsParser parser = SettingsParser.parse(path);
        if (parser == null) {
            return false;
        }
        Map<String, String> settings = parser.getSettings();
        // Each setting only fills a value still unset, so command-line values given before -s take
        // priority, and with several settings files the first to supply a key wins. Input is
        // judged by whether the list is empty, not by the path.
        if (this.dsymFiles.isEmpty() && settings.containsKey("input")) {
            setInput(settings.get("input"));
        }
        if (this.outputPath == null && settings.containsKey("output")) {
            setOutput(settings.get("output"));
        }
        if (this.appId == null && settings.containsKey("id")) {
            this.appId = settings.get("id");
        }
        if (this.appKey == null && settings.containsKey("key")) {
            this.appKey = settings.get("key");
        }
        if (this.packageName == null && settings.containsKey("package")) {
            this.packageName = settings.get("package");
        }
        if (this.version == null && settings.containsKey("version")) {
            this.version = settings.get("version");
        }
        if (this.bugly == null && settings.containsKey("bugly")) {
            this.bugly = settings.get("bugly");
        }
        // The upload address comes only from settings.
        if (this.uploadUrl == null && settings.containsKey("url")) {
            this.uploadUrl = settings.get("url");
        }
        // Matching ignores case, so "TRUE" works. Because this runs only while the flag is false,
        // a settings file can turn upload on but never off, and the false branch changes nothing.
        if (!this.upload && settings.containsKey("upload")) {
            String value = settings.get("upload");
            if (value.toLowerCase().equals("true")) {
                this.upload = true;
            } else if (value.toLowerCase().equals("false")) {
                this.upload = false;
            } else {
                DebugLog.warn("Setting of \"Upload\" should only be \"true\" or \"false\"");
            }
        }
        // Same rule as upload: settings can only switch debug mode on.
        if (!this.debug && settings.containsKey("debug")) {
            String value = settings.get("debug");
            if (value.toLowerCase().equals("true")) {
                this.debug = true;
            } else if (value.toLowerCase().equals("false")) {
                this.debug = false;
            } else {
                DebugLog.warn("Setting of \"Debug\" should only be \"true\" or \"false\"");
            }
        }
        return true;
    }

    /**
     * Options that take a value read the next element and skip it; a missing value logs an error
     * and ends parsing. For example, ["-i", "a.dSYM", "-u"] calls setInput("a.dSYM"), moves index
     * to 1, increments it to 2, then turns upload on.
     */
    private synchronized boolean parseArgs(String[] args) {
        boolean settingsGiven = false;
        if (args == null) {
            return false;
        }
        int index = 0;
        while (true) {
            if (index >= args.length) {
                break;
            } else if (args[index].equals("-i")) {
                int valueIndex = index + 1;
                if (valueIndex >= args.length) {
                    DebugLog.error("The arguments are not enough!");
                    break;
                } else {
                    setInput(args[valueIndex]);
                    index = valueIndex;
                }
            } else if (args[index].equals("-o")) {
                int valueIndex = index + 1;
                if (valueIndex >= args.length) {
                    DebugLog.error("The arguments are not enough!");
                    break;
                } else {
                    setOutput(args[valueIndex]);
                    index = valueIndex;
                }
            } else if (args[index].equals("-id")) {
                int valueIndex = index + 1;
                if (valueIndex >= args.length) {
                    DebugLog.error("The arguments are not enough!");
                    break;
                } else {
                    this.appId = args[valueIndex];
                    index = valueIndex;
                }
            } else if (args[index].equals("-key")) {
                int valueIndex = index + 1;
                if (valueIndex >= args.length) {
                    DebugLog.error("The arguments are not enough!");
                    break;
                } else {
                    this.appKey = args[valueIndex];
                    index = valueIndex;
                }
            } else if (args[index].equals("-version")) {
                int valueIndex = index + 1;
                if (valueIndex >= args.length) {
                    DebugLog.error("The arguments are not enough!");
                    break;
                } else {
                    this.version = args[valueIndex];
                    index = valueIndex;
                }
            } else if (args[index].equals("-package")) {
                int valueIndex = index + 1;
                if (valueIndex >= args.length) {
                    DebugLog.error("The arguments are not enough!");
                    break;
                } else {
                    this.packageName = args[valueIndex];
                    index = valueIndex;
                }
            } else if (args[index].equals("-bugly")) {
                int valueIndex = index + 1;
                if (valueIndex >= args.length) {
                    DebugLog.error("The arguments are not enough!");
                    break;
                } else {
                    this.bugly = args[valueIndex];
                    index = valueIndex;
                }
            } else if (args[index].equals("-s")) {
                int valueIndex = index + 1;
                if (valueIndex >= args.length) {
                    DebugLog.error("The arguments are not enough!");
                    // A trailing -s still counts as given, so the default settings.txt is not
                    // loaded.
                    settingsGiven = true;
                    break;
                } else {
                    loadSettings(args[valueIndex]);
                    settingsGiven = true;
                    index = valueIndex;
                }
            } else {
                if (args[index].equals("-u")) {
                    this.upload = true;
                } else if (args[index].equals("-d")) {
                    this.debug = true;
                } else if (args[index].equals("-rqd")) {
                    this.rqd = true;
                } else if (args[index].equals("-dsym")) {
                    this.dsymOnly = true;
                }
            }
            index++;
        }
        // Without -s, fall back to settings.txt next to the jar
        if (!settingsGiven) {
            // The code source location is the jar or class directory. It is URL-decoded as UTF-8,
            // so %20 becomes a space, and for a jar it is cut after the last slash:
            // "/tools/sym.jar" becomes "/tools/". If decoding throws, jarDir stays null and
            // settings.txt is looked up relative to the working directory.
            URL location = ToolOptions.class.getProtectionDomain().getCodeSource().getLocation();
            String jarDir = null;
            try {
                jarDir = URLDecoder.decode(location.getPath(), "utf-8");
                if (jarDir.endsWith(".jar")) {
                    jarDir = jarDir.substring(0, jarDir.lastIndexOf("/") + 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String settingsPath = "settings.txt";
            if (jarDir != null) {
                settingsPath = jarDir + "settings.txt";
            }
            File file = new File(settingsPath);
            // A missing default file is not an error; the load is simply skipped.
            if (file.exists()) {
                loadSettings(file.getAbsolutePath());
            }
        }
        // A non-null inputDir is the only success test, so dsymFiles may still be empty here.
        if (this.inputDir != null) {
            return true;
        }
        // Usage text for any bugly value other than "2.x"; the "2.x" variant omits -package and
        // -version.
        if (this.bugly == null || !this.bugly.equals("2.x")) {
            System.out.println("\nBugly(bugly.qq.com)符号表工具iOS版 -- Bugly Symtab Tool for iOS\n-------------------------------------------------------------------\n通过本工具可以提取出dSYM文件中的符号信息，用于还原iOS应用堆栈! -- The tool help to get symbols from dSYM File for retracing iOS application stack!\n");
            System.out.println("用法 -- Usage\n Java -jar buglySymboliOS.jar -i <input> [-o <output>] [-d] [-s <setting file>] [-u -id <APP ID> -key <APP key> -package <APP package> -version <APP version> -dsym]\n");
            System.out.println("参数说明 -- Introduction for arguments\n -i        指定文件路径，可指定目录 -- File path which contain debug info\n -o        输出的符号表zip文件的路径，必须是zip文件 -- The output symbol.zip file path, it need to be named *.zip\n -d        开启调试模式 -- Open debug mode\n -s        指定配置文件（默认读取JAR目录下的“settings.txt”文件） -- Specify the setting file\n -u        上传 -- Upload to Bugly\n -id        APP ID -- APP ID of Bugly\n -key      APP key -- APP key of Bugly\n -package  APP包名 -- APP package name\n -version  APP版本 -- APP version name\n -dsym     只上传dSYM文件 -- upload dSYM without parsing");
        } else {
            System.out.println("\nBugly(bugly.qq.com)符号表工具iOS版 -- Bugly Symtab Tool for iOS\n-------------------------------------------------------------------\n通过本工具可以提取出dSYM文件中的符号信息，用于还原iOS应用堆栈! -- The tool help to get symbols from dSYM File for retracing iOS application stack!\n");
            System.out.println("用法 -- Usage\n Java -jar buglySymboliOS.jar -i <input> [-o <output>] [-d] [-s <setting file>] [-u -id <APP ID> -key <APP key> -dsym]\n");
            System.out.println("参数说明 -- Introduction for arguments\n -i    指定文件路径，可指定目录 -- File path which contain debug info\n -o    输出的符号表zip文件的路径，必须是zip文件 -- The output symbol.zip file path, it need to be named *.zip\n -d        开启调试模式 -- Open debug mode\n -s    指定配置文件（默认读取JAR目录下的“settings.txt”文件） -- Specify the setting file\n -u    上传 -- Upload to Bugly\n -id        APP ID -- APP ID of Bugly\n -key  APP key -- APP key of Bugly\n -dsym 只上传dSYM文件 -- upload dSYM without parsing");
        }
        // false makes create return null, which stops main.
        return false;
    }

    /**
     * Only way to obtain an instance; returns null when parseArgs fails.
     */
    public static ToolOptions create(String[] args) {
        ToolOptions toolOptions = new ToolOptions();
        return toolOptions.parseArgs(args) ? toolOptions : null;
    }

    /**
     * Takes the last path component and, for names ending in .app.dSYM or .appex.dSYM, keeps only
     * the part before the first dot: "Demo.app.dSYM" gives "Demo", "My.Demo.app.dSYM" gives "My",
     * and "lib.dSYM" is returned unchanged.
     */
    public final String getAppName(String path) {
        String name = new File(path).getName();
        return (name.endsWith(".app.dSYM") || name.endsWith(".appex.dSYM")) ? name.substring(0, name.indexOf(".")) : name;
    }
}
