/*
 * Keys that adEvent looks up in its per-platform switch map.
 */
package com.velrorex.openadsdk;

/**
 * 广告平台名称
 */
public class AdConstants {
    public static final String FIREBASE = "firebase";
    public static final String FACEBOOK = "facebook";
    public static final String ADJUST = "adjust";
}
