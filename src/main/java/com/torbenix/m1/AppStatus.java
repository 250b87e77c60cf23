package com.torbenix.m1;

import android.os.Build;

import java.util.HashMap;

/**
 * Device and system facts sent with the install event. The map is new on each call, so the caller
 * may add its own keys.
 */
public class AppStatus {

    public static HashMap<String, String> GetSystemInfo() {
        HashMap<String, String> info = new HashMap<>();
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        info.put("gpu", MyGLSurfaceView.gpu);
        return info;
    }
}
