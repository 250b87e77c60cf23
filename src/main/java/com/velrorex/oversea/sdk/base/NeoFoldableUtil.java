package com.velrorex.oversea.sdk.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.window.layout.WindowMetricsCalculator;

import java.util.Arrays;
import java.util.List;

/**
 * 高级折叠屏设备检测类
 * 使用 initialize(context) 初始化后，可调用 isFoldableDevice() 进行检测（结果会被缓存）
 */
public final class NeoFoldableUtil {

    // 私有静态变量，用于存储单例对象
    private static volatile NeoFoldableUtil INSTANCE = null;
    // 初始化后的上下文
    private static volatile Context applicationContext;
    // 缓存检测结果，Boolean 类型初始为 null，方便使用 DCL
    private static volatile Boolean isFoldableDeviceCached = null;

    private NeoFoldableUtil() {
        // 私有构造函数，防止外部实例化
    }

    /**
     * 获取单例实例的方法
     *
     * @return NeoFoldableUtil 的单例实例
     */
    public static NeoFoldableUtil getInstance() {
        // 双重检查锁定（Double-Checked Locking）实现单例模式
        if (INSTANCE == null) {
            // INSTANCE is volatile, so other threads see the fully constructed object once it is
            // assigned.
            synchronized (NeoFoldableUtil.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NeoFoldableUtil();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 初始化上下文，必须在使用 isFoldableDevice() 之前调用
     *
     * @param context 用于获取系统服务
     */
    public static void initialize(Context context) {
        // Only the first context is kept. A null argument throws NullPointerException.
        if (applicationContext == null) {
            // 获取 Application Context，防止Activity泄漏
            applicationContext = context.getApplicationContext();
        }
    }

    /**
     * 判断当前设备是否是折叠屏设备
     * 该方法是线程安全的，结果会被缓存
     *
     * @return true if it's likely a foldable device, false otherwise
     */
    public boolean isFoldableDevice() {
        // Computed once. Calling this before initialize caches false permanently.
        if (isFoldableDeviceCached == null) {
            // 使用 DCL 保证线程安全和高效性
            synchronized (NeoFoldableUtil.class) {
                if (isFoldableDeviceCached == null) {
                    // 检查必要的上下文信息是否已初始化
                    if (applicationContext == null) {
                        isFoldableDeviceCached = false;
                    } else {
                        // 任一检测命中即判定为折叠屏
                        isFoldableDeviceCached = checkHingeSensorFeature(applicationContext) || // 铰链角度传感器
                                checkWindowManagerMetricsForFoldable(applicationContext) || // Jetpack WindowManager 验证
                                checkBuildPropertiesForFoldable(); // 型号关键词
                    }
                }
            }
        }
        return isFoldableDeviceCached;
    }

    /**
     * 检查设备是否具备铰链角度传感器
     *
     * @return true if Hinge Angle Sensor is available, false otherwise.
     */
    private static boolean checkHingeSensorFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE);
    }

    /**
     * 检查设备的 Build 属性或型号是否属于已知折叠屏
     *
     * @return true if a suspected foldable brand/model is used, false otherwise.
     */
    private static boolean checkBuildPropertiesForFoldable() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
        String model = Build.MODEL != null ? Build.MODEL.toLowerCase() : "";
        String product = Build.PRODUCT != null ? Build.PRODUCT.toLowerCase() : "";
        String device = Build.DEVICE != null ? Build.DEVICE.toLowerCase() : "";

        // 常见的折叠屏关键词：
        List<String> foldableKeywords = Arrays.asList("fold", "flip", "razr", "open", "mate x", "mix fold", "magic v");
        // Keywords are substring matches against model, product or device, so any name containing
        // e.g. "flip" matches. The manufacturer checks below apply only when no keyword matched.
        for (String keyword : foldableKeywords) {
            if (model.contains(keyword) || product.contains(keyword) || device.contains(keyword)) {
                return true;
            }
        }

        // 根据已知制造商和型号判断
        return (manufacturer.contains("samsung") && (model.contains("sm-f") || model.contains("sm-g9")))
                || (manufacturer.contains("google") && model.contains("pixel fold"))
                || (manufacturer.contains("huawei") && model.contains("mate x"))
                || (manufacturer.contains("xiaomi") && model.contains("mix fold"))
                || (manufacturer.contains("honor") && model.contains("magic v"))
                || (manufacturer.contains("oneplus") && model.contains("open")); // 一加 Open
    }

    /**
     * 通过比较最大窗口宽度和屏幕实际宽度来检测折叠屏。
     *
     * @return true if the maximum window width exceeds 720dp and the real display width is smaller. 否则 false。
     */
    private static boolean checkWindowManagerMetricsForFoldable(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the metric comparison cannot be made, so this reports not
        // foldable.
        if (wm == null) {
            return false;
        }
        // Jetpack WindowManager 计算最大窗口的像素宽度
        int maxWindowWidth = WindowMetricsCalculator.getOrCreate()
                .computeMaximumWindowMetrics(context)
                .getBounds().width();

        DisplayMetrics realMetrics = new DisplayMetrics();

        Display display = wm.getDefaultDisplay();
        if (display != null) {
            display.getRealMetrics(realMetrics); // 获取实际的屏幕尺寸
        }

        // Both widths are converted to dp with the real display density. E.g. 2208 px at 2.75
        // gives 802.9 dp, which is over 720.
        float maxWindowWidthDp = maxWindowWidth / realMetrics.density;
        // A real width of 1768 px at density 2.75 gives 642.9 dp. That is less than 802.9 dp, so
        // the method returns true.
        float realWidthDp = realMetrics.widthPixels / realMetrics.density;

        // 最大窗口宽度大于 720dp，且屏幕实际宽度小于最大窗口宽度
        return maxWindowWidthDp > 720 && realWidthDp < maxWindowWidthDp;
    }
}
