/*
 * Short language codes that the stored language preference holds and that switchLanguage compares
 * against.
 */
package com.velrorex.oversea.sdk.base;

public class LanguageType {
    public static String NEO_CHINESE = "zh";
    public static String NEO_ENGLISH = "en";
    public static String NEO_FRENCH = "fr";
    public static String NEO_GERMAN = "de";
    public static String NEO_INDONESIAN = "id";
    public static String NEO_THAI = "th";
    /**
     * Not an ISO language code: switchLanguage maps it to simplified Chinese, while NEO_CHINESE
     * may map to traditional Chinese.
     */
    public static String NEO_CN = "cn";
    public static String NEO_POLISH = "pl";

    public static String NEO_RUSSIAN = "ru";
    public static String NEO_SPANISH = "es";
    public static String NEO_PORTUGUESE = "pt";

    public static String NEO_KOREAN = "ko";

    public static String NEO_TURKISH = "tr";

    public static String NEO_ITALIAN = "it";

    public static String NEO_ARABIC = "ar";

    public static String NEO_CZECH = "cs";

}
