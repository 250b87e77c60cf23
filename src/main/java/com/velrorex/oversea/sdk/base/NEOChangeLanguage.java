/*
 * Keeps the app's chosen language as a short code in the set_language preferences and applies it
 * to the app's resources. setLanguage saves the code and then calls switchLanguage, which reads
 * the code back through getLanguage and maps it to a Locale. getLanguage falls back to
 * getSystemLanguage when nothing is saved, normalises a few codes and branches on the game ID from
 * ResourceUtil. Whenever EMAUtil.isZd is true, each of these paths ends in Arabic.
 * updateAppLanguage applies the same code to a Context.
 */
package com.velrorex.oversea.sdk.base;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.velrorex.oversea.sdk.base.sharePreferences.PreferencesUtils;
import com.google.gson.Gson;

import java.util.Locale;

public class NEOChangeLanguage {

    /**
     * The key the code is stored under; getLanguage and getLocale read the same key from the same
     * preferences.
     */
    public static final String LANGUAGE = "language";


    public static void switchLanguage(Context context) {
        String language = getLanguage(context);
        EMALog.i("___________________________language:"+language);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();


        // getLanguage falls back to the system language when nothing is saved, so equals is called
        // on a real string here.
        if (language.equals(LanguageType.NEO_ENGLISH)) {
            //英文
            configuration.locale = Locale.ENGLISH;
        } else if (language.equals(LanguageType.NEO_FRENCH)) {
            //法语
            configuration.locale = Locale.FRANCE;
        } else if (language.equals(LanguageType.NEO_CN)) {
            // 使用 CHINA 替代 CN
            configuration.locale = Locale.CHINA;
            EMALog.i("NEO_CN language:" + configuration.locale);
        }else if (language.equals(LanguageType.NEO_CHINESE)) {
            // 特定游戏使用简体，其余使用繁体
            if (ResourceUtil.getGameId(context) == 170 || ResourceUtil.getGameId(context) == 177) {
                // Games 170 and 177 get simplified Chinese for zh, and any other game gets
                // traditional. E.g. a saved cn becomes zh in getLanguage for game 170 and arrives
                // here as zh-CN.
                configuration.locale = Locale.CHINA;
                EMALog.i("NEO_CHINESE CHINA language:" + configuration.locale);
            } else  {
                configuration.locale = Locale.TRADITIONAL_CHINESE;
                EMALog.i("NEO_CHINESE TRADITIONAL_CHINESE language:" + configuration.locale);
            }
        } else if (language.equals(LanguageType.NEO_GERMAN)) {
            //德语
            configuration.locale = Locale.GERMANY;
        } else if (language.equals(LanguageType.NEO_PORTUGUESE)) {
            //葡萄牙语
            configuration.locale = new Locale("pt", "PT");
        } else if (language.equals(LanguageType.NEO_RUSSIAN)) {
            //俄语
            configuration.locale = new Locale("ru", "RU");
        } else if (language.equals(LanguageType.NEO_SPANISH)) {
            //西班牙语
            configuration.locale = new Locale("es", "ES");
        } else if (language.equals(LanguageType.NEO_TURKISH)) {
            //土耳其
            configuration.locale = new Locale("tr", "TR");
        } else if (language.equals("in") || language.equals(LanguageType.NEO_INDONESIAN)) {
            //in-印度尼西亚
            configuration.locale = new Locale("in", "IN");
        } else if (language.equals(LanguageType.NEO_THAI)) {
            //泰国
            configuration.locale = new Locale("th", "TH");
        } else if (language.equals(LanguageType.NEO_POLISH)) {
            //波兰
            configuration.locale = new Locale("pl", "PL");
        }else if (language.equals(LanguageType.NEO_ARABIC)) {
            //阿拉伯语
            configuration.locale = new Locale("ar", "AR");
        }else if (language.equals(LanguageType.NEO_ITALIAN)) {
            //意大利语
            configuration.locale = Locale.ITALY;
        }else if (language.equals(LanguageType.NEO_KOREAN)) {
            //韩国
            configuration.locale = new Locale("ko", "KR");
        }else if (language.equals(LanguageType.NEO_CZECH)) {
            //捷克
            configuration.locale = new Locale("cs", "CZ");
        } else {
            // Any code without a branch above, such as ja, falls back to English.
            configuration.locale = Locale.ENGLISH;
        }

        // Runs after the branches, so it overrides whichever locale they chose.
        if (EMAUtil.isZd(context)){
            configuration.locale = new Locale("ar", "AR");
        }
        // setLocale also sets the layout direction from the locale, so Arabic gets a right-to-left
        // layout.
        configuration.setLocale(configuration.locale);
        resources.updateConfiguration(configuration, dm);
    }

    /**
     * 按保存的语言更新应用的上下文
     *
     * @param base
     * @return
     */
    public static Context updateAppLanguage(Context base) { // Context newBase ==> XXApplication/XXActivity

        // Only the bare code is used, with no region. E.g. "pt" becomes Locale("pt") rather than
        // pt-PT as in switchLanguage. "cn" is no language code: it is simplified Chinese, zh-CN.
        String language = getLanguage(base);

        Locale newLocale = language.equals(LanguageType.NEO_CN) ? Locale.CHINA : new Locale(language);

        // 获取当前的configuration对象
        Configuration config = base.getResources().getConfiguration();
    /*
     * 对于Android API 24及以上版本，调用方法createConfigurationContext()返回上下文对象；
     * 而对于API 24以下则调用updateConfiguration()方法更新语言设置
     * */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale.setDefault(newLocale);
            config.setLocale(newLocale);
            // 返回新的context
            // From API 24 on, base is not reconfigured. The caller must use the returned context.
            return base.createConfigurationContext(config);
        } else {
            // setDefault changes the process-wide default locale. getSystemLanguage reads that
            // default below API 24, so afterwards it reports this language rather than the
            // device's.
            Locale.setDefault(newLocale);
            config.setLocale(newLocale);
            base.getResources().updateConfiguration(config, base.getResources().getDisplayMetrics());
            return base;
        }
    }

    /**
     * 设置语言
     *
     * @param context  当前活动页面的context
     * @param language 区域信息
     */
    public static void setLanguage(Context context, String language) {
        // When isZd is true, the saved value is always ar, whatever the caller passed.
        if (EMAUtil.isZd(context)) {
            language = "ar";
        }
        PreferencesUtils.savePreferences(context, "set_language", LANGUAGE, language);
        // Must come after the save, because switchLanguage reads the language back from
        // preferences instead of taking it as a parameter.
        switchLanguage(context);
    }

    public static String getLanguage(Context context) {
        String language = null;
        try {
            // A failed read is logged and then treated like a missing value.
            language = PreferencesUtils.readFromPreferences(context, "set_language", LANGUAGE);
        } catch (Exception e) {
            EMALog.w("getLanguage Exception:" + e.getLocalizedMessage());
        }
        if (TextUtils.isEmpty(language)) {
            language = getSystemLanguage(context);
        }
        // Java's legacy code for Indonesian is in. It is mapped to id so that stored and system
        // values agree.
        if (language.equals("in")) {
            language = LanguageType.NEO_INDONESIAN;
        }
        // Game 170 uses zh instead of cn, matching getSystemLanguage, so switchLanguage takes its
        // simplified-Chinese path.
        if (language.equals(LanguageType.NEO_CN) && ResourceUtil.getGameId(context) == 170) {
            language = LanguageType.NEO_CHINESE;
        }
        // Applied last, so it overrides every normalisation above.
        if (EMAUtil.isZd(context)) {
            language = "ar";
        }
        EMALog.i("getLanguage language:"+language);
        return language;
    }

    public static Locale getLocale(Context context) {
        String language;
        try {
            language = PreferencesUtils.readFromPreferences(context, "set_language", LANGUAGE);
        } catch (Exception e) {
            EMALog.w("getLocale language Exception:" + e.getLocalizedMessage());
            language = null;
        }
        if (TextUtils.isEmpty(language)) {
            language = getSystemLanguage(context);
        }
        Gson gson = new Gson();
        return gson.fromJson(language, Locale.class);
    }

    public static String getSystemLanguage(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 on, the first entry of the user's locale list is used; older versions
            // have only the single default locale.
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        String country = locale.getCountry();
        EMALog.i("getLanguage country:"+country);
        String language = locale.getLanguage();
        // Only Chinese for mainland China becomes cn, or zh for game 170. zh-TW or zh-HK stay zh,
        // so switchLanguage gives traditional Chinese except for games 170 and 177.
        if (language.equals(LanguageType.NEO_CHINESE) && country.equals("CN")) {
            if (ResourceUtil.getGameId(context) == 170) {
                language = LanguageType.NEO_CHINESE;
            } else {
                language = LanguageType.NEO_CN;
            }
        }
        if (EMAUtil.isZd(context)) {
            new Locale("ar", "AR");
            language = "ar";
        }
        return language;
    }

}
