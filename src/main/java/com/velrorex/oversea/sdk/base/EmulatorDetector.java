/*
 * Scores the device against groups of emulator signs and keeps one yes/no verdict for the life of
 * the process. initialize must store the application context first. isEmulator then runs the
 * scored checks once, under the class lock. It adds 3 points for Build fields, known files, known
 * packages or BlueStacks files and properties. It adds 2 each for LDPlayer properties or files, a
 * BlueStacks service, few sensors or virtualisation words in cpuinfo, plus 0 to 2 from network
 * interfaces. A total of 3 or more means emulator.
 */
package com.velrorex.oversea.sdk.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 高级模拟器检测工具类
 * 使用 initialize(context) 初始化后，可调用 isEmulator() 进行检测（结果会被缓存）。
 */
public class EmulatorDetector {

    /**
     * Set once by initialize and never replaced. isBluestacksProcessRunning and
     * checkHardwareFeatures read it directly, so they expect initialize to have run first.
     */
    private static Context applicationContext;
    /**
     * null means no verdict yet. volatile lets the unlocked first read in isEmulator see a value
     * another thread wrote inside the lock. Once set, it is never reset.
     */
    private static volatile Boolean isEmulatorCached = null;

    /**
     * 初始化，必须在使用 isEmulator() 之前调用。
     * @param context 应用上下文，方法内部会转换为 ApplicationContext 防止内存泄漏。
     */
    public static void initialize(Context context) {
        // Only the first call has any effect; later calls with other contexts are ignored.
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
        }
    }

    /**
     * 检查当前设备是否为模拟器（使用缓存结果）
     * @return true 如果设备是模拟器，否则 false
     */
    public static boolean isEmulator() {
        // Double-checked locking: the outer test skips the lock once a verdict exists, and the
        // inner test stops a thread that waited on the lock from scoring a second time.
        if (isEmulatorCached == null) {
            synchronized (EmulatorDetector.class) {
                if (isEmulatorCached == null) {
                    // 使用初始化的 applicationContext
                    if (applicationContext == null) {
                        EMALog.i("Context not initialized for emulator detection.");
                        // This false is cached too, so calling initialize afterwards does not
                        // trigger a fresh check.
                        isEmulatorCached = false;
                    } else {
                        // One 3-point hit passes the threshold alone, but a 2-point hit needs
                        // another sign. E.g. fewer than three sensors (2) plus a tun0 interface
                        // (1) gives 3, an emulator, while the sensor hit alone gives 2, not one.
                        int score = 0;
                        if (checkBuildProperties()) { score += 3; }
                        if (checkFileSystemArtifacts()) { score += 3; }
                        if (checkInstalledPackages(applicationContext)) { score += 3; }
                        if (checkLeidianProperties()) { score += 2; }
                        // checkLeidianFiles and isBluestacksProcessRunning return only 2 or 0, so
                        // the comparison adds points only on a hit.
                        if (checkLeidianFiles() == 2) { score += 2; }
                        if (checkBluestacksEnhanced()) { score += 3; }
                        if (isBluestacksProcessRunning() == 2) { score += 2; }
                        // Adds the method's own grade of 0, 1 or 2 directly.
                        score += checkNetworkInterfacesImproved(applicationContext);
                        if (checkSensors(applicationContext)) { score += 2; }
                        if (checkHardwareFeatures()) { score += 2; }

                        // 门槛值可以根据实际情况和对误报/漏报的容忍度进行调整
                        isEmulatorCached = (score >= 3);
                        EMALog.i("Emulator detection score: " + score);
                    }
                }
            }
        }
        // Every path through the lock has assigned a value by now, so the unboxing never meets
        // null.
        return isEmulatorCached;
    }


    // 1. 检查 Build 属性
    private static boolean checkBuildProperties() {
        // Each field becomes an empty string when null and is lowercased, so the keyword tests
        // below ignore case and an empty value matches none of them.
        String brand = (Build.BRAND != null) ? Build.BRAND.toLowerCase() : "";
        String device = (Build.DEVICE != null) ? Build.DEVICE.toLowerCase() : "";
        String fingerprint = (Build.FINGERPRINT != null) ? Build.FINGERPRINT.toLowerCase() : "";
        String hardware = (Build.HARDWARE != null) ? Build.HARDWARE.toLowerCase() : "";
        String model = (Build.MODEL != null) ? Build.MODEL.toLowerCase() : "";
        String manufacturer = (Build.MANUFACTURER != null) ? Build.MANUFACTURER.toLowerCase() : "";
        String product = (Build.PRODUCT != null) ? Build.PRODUCT.toLowerCase() : "";
        String board = (Build.BOARD != null) ? Build.BOARD.toLowerCase() : "";
        String host = (Build.HOST != null) ? Build.HOST.toLowerCase() : "";
        String tags = (Build.TAGS != null) ? Build.TAGS.toLowerCase() : "";
        String user = (Build.USER != null) ? Build.USER.toLowerCase() : "";
        String display = (Build.DISPLAY != null) ? Build.DISPLAY.toLowerCase() : "";


        // 满足任一条件即判为模拟器
        return (brand.startsWith("generic") && device.startsWith("generic")) ||
                fingerprint.startsWith("generic") ||
                fingerprint.startsWith("unknown") ||
                hardware.contains("goldfish") ||
                hardware.contains("ranchu") ||
                model.contains("google_sdk") ||
                model.contains("emulator") ||
                model.contains("android sdk built for x86") ||
                manufacturer.contains("genymotion") ||
                product.contains("sdk") ||
                product.contains("google_sdk") ||
                product.contains("sdk_x86") ||
                product.contains("vbox86p") ||
                board.contains("goldfish") ||
                board.contains("ranchu") ||
                // Nox
                manufacturer.contains("nox") ||
                manufacturer.contains("bignox") || // BigNox
                model.contains("noxplayer") ||
                model.contains("vbox") ||
                brand.contains("nox") ||
                product.contains("nox") ||
                device.contains("nox") ||
                hardware.contains("nox") ||
                // Mumu
                board.contains("mumu_x86") ||
                brand.contains("mumu") ||
                device.contains("mumu_x86") ||
                product.contains("mumu") ||
                host.contains("mumu-build") || // Mumu host
                // BlueStacks
                brand.contains("bluestacks") ||
                manufacturer.contains("bluestacks") ||
                model.contains("bluestacks") ||
                product.contains("bluestacks") ||
                device.contains("bst_x86") ||
                board.contains("bst_x86") ||
                // Test keys together with the build farm's user: a factory build has release keys
                // and a custom ROM its own builder, so either alone is no emulator sign.
                (tags.contains("test-keys") && user.contains("android-build")) ||
                (display.contains("sdk") || display.contains("emulator")); // Display name
    }

    // 2. 检查模拟器特有的文件或目录是否存在
    private static boolean checkFileSystemArtifacts() {
        // 通用模拟器文件
        if (new File("/dev/qemu_pipe").exists() || new File("/dev/goldfish_pipe").exists()) {
            // Paths are probed in order and the first one that exists ends the method, so later
            // paths are not checked.
            return true;
        }
        if (new File("/system/lib/libc_malloc_debug_qemu.so").exists()) {
            return true;
        }

        // Genymotion
        if (new File("/system/app/Genymotion_Main.apk").exists()) {
            return true;
        }
        if (new File("/mnt/shell/emulated/genymotion").exists()) {
            return true;
        }

        // BlueStacks
        if (new File("/data/app/com.bluestacks.appplayer").exists()) {
            return true;
        } // BlueStacks App Player

        // Nox / VirtualBox
        if (new File("/system/bin/nox_daemon").exists() ||
                new File("/system/bin/nox_player").exists() ||
                new File("/system/lib/libnoxd.so").exists() ||
                new File("/system/lib/libvboxguest.so").exists()) { // Could be vbox
            return true;
        }

        return false;
    }

    // 3. 检查特定包名
    private static boolean checkInstalledPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        // 包名列表，注意这个列表维护成本高且易失效
        String[] emulatorPackages = {
                // Nox
                "com.bignox.app.store", "com.bignox.app.noxplayer",
                "com.nox.appcenter", "com.noxgroup.gamecenter",
                "com.noxgroup.speedup", "com.noxgroup.keyboard",
                "com.noxgroup.multiparallel",
                // Genymotion
                "com.genymotion.genymotion",
                // MEmu 等
                "com.microvirt.memu", "com.vphone.app", "com.vphone.helper", "com.tanwan.zzjhly.ld",
                // BlueStacks
                "com.bluestacks.home", "com.bluestacks.appmart", "com.bluestacks.BstCommandProcessor",
                "com.bluestacks.filemanager", "com.bluestacks.gpmanager", "com.bluestacks.gamecenter",
                "com.bluestacks.appplayer", "com.bluestacks.settings", "com.bluestacks.bstfolders",
                "com.mumu.player", "com.mumu.store", "com.netease.mumu.player" // Mumu variations
        };

        // Stops at the first package found. Each name not found gets a second, reflective lookup
        // before the next name is tried.
        for (String packageName : Arrays.asList(emulatorPackages)) {
            try {
                pm.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // 未找到时再通过反射以 flags=1 查询一次
                try {
                    // Looks up the public getPackageInfo(String, int) on the runtime class and
                    // calls it with flags 1. A not-found there arrives wrapped in an exception
                    // from invoke, is swallowed, and the loop moves on.
                    Method getPackageInfoCompat = pm.getClass().getMethod("getPackageInfo", String.class, int.class);
                    getPackageInfoCompat.invoke(pm, packageName, 1);
                    return true; // Found using compat method
                } catch (Exception ignored) { }
            }
        }
        return false;
    }

    // 4. 检查网络接口
    // 需要读取网络接口信息，这会消耗一些电量/资源
    private static int checkNetworkInterfacesImproved(Context context) {
        List<NetworkInterface> interfaces;
        try {
            // If listing the interfaces throws, the method returns 0 instead of breaking the whole
            // score.
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (Exception e) {
            // 无法获取网络接口，可能是权限问题或高度定制/屏蔽
            return 0; // 无法判断
        }

        boolean tunnelInterfaceFound = false;
        boolean vboxMacFound = false; // 虚拟机 MAC 地址前缀
        // Used only to back up a virtual-machine MAC hit in the last grading rule.
        int ethInterfaceCount = 0; // 计算名为 eth 的接口数量

        try {
            for (NetworkInterface networkInterface : interfaces) {
                // Names are lowercased and compared exactly, so vboxnet2 or tun1 are not counted
                // as tunnels.
                String interfaceName = networkInterface.getName().toLowerCase();

                // 统计 eth 接口数量
                if (interfaceName.startsWith("eth")) {
                    ethInterfaceCount++;
                }

                // 常见但非绝对的隧道接口名称：vboxnet0, vboxnet1, tun0, tap0
                // tun/tap 可能在某些 VPN 应用中存在，需区分
                if (interfaceName.equals("vboxnet0") || interfaceName.equals("vboxnet1") || interfaceName.equals("tun0") || interfaceName.equals("tap0")) {
                    tunnelInterfaceFound = true;
                }

                // 检查已知的虚拟机 MAC 地址前缀
                byte[] hardwareAddress = networkInterface.getHardwareAddress();
                // Only the first three bytes, the vendor prefix, are compared. Interfaces with no
                // address, or one shorter than three bytes, are skipped.
                if (hardwareAddress != null && hardwareAddress.length >= 3) {
                    // 08:00:27 (VirtualBox)
                    if ((hardwareAddress[0] == (byte)0x08 && hardwareAddress[1] == (byte)0x00 && hardwareAddress[2] == (byte)0x27) ||
                            // 00:50:56 (VMware)
                            (hardwareAddress[0] == (byte)0x00 && hardwareAddress[1] == (byte)0x50 && hardwareAddress[2] == (byte)0x56) ||
                            // 00:0C:29 (VMware)
                            (hardwareAddress[0] == (byte)0x00 && hardwareAddress[1] == (byte)0x0C && hardwareAddress[2] == (byte)0x29) ||
                            // 00:1C:42 (Parallels)
                            (hardwareAddress[0] == (byte)0x00 && hardwareAddress[1] == (byte)0x1C && hardwareAddress[2] == (byte)0x42) ||
                            // 52:54:00 (QEMU 默认前缀)
                            (hardwareAddress[0] == (byte)0x52 && hardwareAddress[1] == (byte)0x54 && hardwareAddress[2] == (byte)0x00)) {
                        vboxMacFound = true;
                    }
                }
            }
        } catch (Exception e) {
            // 遍历中断时不计入 eth 接口数量
            ethInterfaceCount = 0;
        }

        // 同时存在隧道接口和虚拟机 MAC 前缀
        if (vboxMacFound && tunnelInterfaceFound) {
            // Rules run from strongest down and the first match wins. E.g. vboxnet0 with an
            // 08:00:27 address returns 2, while vboxnet0 alone returns 1.
            return 2; // 强烈嫌疑
        }
        // tun/tap 接口在一些非模拟器VPN场景可能存在，给定较低分数
        if (tunnelInterfaceFound) {
            return 1; // 可疑
        }
        // 虚拟机 MAC 前缀且存在多个 eth 接口
        if (vboxMacFound && ethInterfaceCount >= 2) {
            // A VM MAC prefix on a device with eth0 and eth1 gives 1; with a single eth interface
            // it gives 0.
            return 1; // 可疑，但分数较低
        }

        return 0;
    }


    // 5. 雷电模拟器文件检测
    public static int checkLeidianFiles() {
        String[] files = {
                "/system/lib/libldutils.so",
                "/system/app/ldmnq/ldmnq.apk",
                "/data/data/com.ldmnq.console"
        };

        for (String filePath : files) {
            File file = new File(filePath);
            if (file.exists()) {
                // Returns at the first existing path, with the value 2 that isEmulator compares
                // against.
                return 2;
            }
        }

        return 0;
    }

    // 6. 雷电模拟器属性检测
    public static boolean checkLeidianProperties() {
        try {
            // SystemProperties is not part of the public SDK, so it is reached by reflection. Any
            // failure there, including a null board value, ends in false.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);

            String model = (String) method.invoke(null, "ro.product.model"); // 产品型号
            String brand = (String) method.invoke(null, "ro.product.brand"); // 产品品牌
            String board = (String) method.invoke(null, "ro.product.board"); // 产品主板

            // 雷电模拟器关键字
            return "ldplayer".equalsIgnoreCase(model) ||
                    "leidian".equalsIgnoreCase(brand) ||
                    board.toLowerCase().contains("ld");
        } catch (Exception e) {
            return false; // 识别失败
        }
    }

    // 7. BlueStacks 进程检测
    public static int isBluestacksProcessRunning() {
        // Uses the stored application context, so a direct call to this public method needs
        // initialize to have run.
        ActivityManager service = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);

        // 列出正在运行的服务进程名
        for (ActivityManager.RunningServiceInfo runningServiceInfo : service.getRunningServices(Integer.MAX_VALUE)) {
            // BlueStacks 的服务进程名可能包含 "bluestacks"
            if (runningServiceInfo.process.contains("bluestacks")) {
                // A case-sensitive substring match on the service's process name; the first hit
                // ends the scan.
                return 2; // 发现相关服务，可疑
            }
        }
        return 0; // 未发现
    }


    // 8. BlueStacks 模拟器的增强检测 (结合文件、属性)
    private static boolean checkBluestacksEnhanced() {
        // 检查特有的文件目录和文件
        String[] bluestacksFiles = {
                "/data/app/com.bluestacks.home-1.apk",
                "/data/app/com.bluestacks.home-2.apk",
                "/data/data/com.bluestacks.home",
                "/data/data/com.bluestacks.settings",
                "/mnt/windows/BstSharedFolder", // Windows 共享文件夹
                "/sdcard/windows/BstSharedFolder",
                "/system/bin/bstservice_x86", // BlueStacks 服务
                "/system/bin/bstservice_x86_64",
                "/system/lib/libbstguest.so", // BlueStacks 客户端库
                "/system/lib64/libbstguest.so"
        };

        // Any one existing path decides the result before any property is read.
        for (String file : bluestacksFiles) {
            File fd = new File(file);
            if (fd.exists()) {
                return true;
            }
        }

        // 检查 Bluestacks 特有的系统属性
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class);

            // BlueStacks 特定属性：服务状态、实例ID、版本号、特性、设备名称
            String[] bstProperties = {
                    "init.svc.bstservice",
                    "bst.instance.id",
                    "bst.version",
                    "ro.bst.feature",
                    "persist.sys.bst.device_name"
            };

            // 任一属性非空即判定
            for (String property : bstProperties) {
                String value = (String) method.invoke(null, property);
                // A null or empty value counts as unset; any other value, whatever it holds,
                // returns true.
                if (value != null && !value.isEmpty()) {
                    return true;
                }
            }


        } catch (Exception e) {
        }

        // 检查当前进程名称
        String processName = getProcessName();
        // Last resort: the app's own process name, read from /proc, is null when it cannot be read
        // and then does not match.
        if (processName != null && processName.contains("bluestacks")) {
            return true;
        }

        return false;
    }

    // 9. 使用传感器检测模拟器 (传感器数量)
    private static boolean checkSensors(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        boolean gyroscopePresent = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
        boolean magneticFieldPresent = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
        boolean lightPresent = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null;
        boolean accelerometerPresent = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
        boolean proximityPresent = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;

        // Counts which sensors are present, not their readings. A device with only an
        // accelerometer and proximity sensor counts 2, below 3, so this returns true and
        // isEmulator adds 2.
        int sensorCount = 0;
        if (gyroscopePresent) sensorCount++;
        if (magneticFieldPresent) sensorCount++;
        if (lightPresent) sensorCount++;
        if (accelerometerPresent) sensorCount++;
        if (proximityPresent) sensorCount++;

        return sensorCount < 3; // 如果少于3个常见传感器，则可疑
    }

    // 10. 检查 /proc/cpuinfo 中的虚拟化标识
    // EX. Hardware : Goldfish Qemu Virtual Platform (vbox86p)
    // 这种方法容易被绕过或信息易变，建议作为分数贡献

    private static boolean checkHardwareFeatures() {
        try {
            // Scans /proc/cpuinfo line by line, ignoring case; the first line with any of the
            // three words returns true. A read failure falls through to false.
            FileReader fstream = new FileReader("/proc/cpuinfo");
            BufferedReader in = new BufferedReader(fstream);
            String line;
            while ((line = in.readLine()) != null) {
                // 常见模拟器 hypervisor 标志
                if (line.toLowerCase().contains("hypervisor") ||
                        line.toLowerCase().contains("qemu") ||
                        line.toLowerCase().contains("kvm")) {
                    in.close();
                    return true; // 发现虚拟化标志
                }
            }
            in.close();
        } catch (Exception e) {
            // 读取失败时不依赖此文件判断
        }

        // 读取总内存（MB），结果未参与判断
        ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        long totalMemMb = memoryInfo.totalMem / 1048576L;

        return false;
    }


    // 11. 检查运行时行为，结果未参与判断
    private static boolean checkRuntimeBehavior() {
        Debug.isDebuggerConnected();
        checkRootAccess();

        // CPU 计算耗时
        long start = System.nanoTime();
        for (int i = 0; i < 1000000; i++) {
            Math.sqrt(i);
        }
        long end = System.nanoTime();

        return false;
    }

    /**
     * Returns true at the first listed su or Superuser path that exists; false when none exists.
     */
    private static boolean checkRootAccess() {
        // 检查常见的 Root 存在的文件路径
        String[] rootFiles = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
        };

        for (String file : rootFiles) {
            File f = new File(file);
            if (f.exists()) {
                return true;
            }
        }

        return false;
    }

    // 获取当前进程名 - 读取 /proc/<pid>/cmdline，失败返回 null
    private static String getProcessName() {
        try {
            // cmdline holds the process name followed by a NUL byte, so the line read may keep
            // trailing NULs. The caller uses contains, which still finds the substring.
            File cmdline = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
            BufferedReader reader = new BufferedReader(new FileReader(cmdline));
            String processName = reader.readLine();
            reader.close();
            return processName;
        } catch (Exception e) {
            return null; // 获取失败
        }
    }
}
