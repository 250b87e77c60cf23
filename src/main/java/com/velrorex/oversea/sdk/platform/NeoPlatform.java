/*
 * Forwards every SDK call to one NeoPlatformBase implementation whose class name is read from the
 * "platform" entry of the platform JSON held by EMAManager. getInstance creates the singleton once
 * but runs platformInit on every call, so each call looks the class up again and asks it for its
 * instance. If that lookup fails, the exception is printed and neoBase keeps its previous value,
 * which is null the first time. The action methods below do nothing while neoBase is null.
 */
package com.velrorex.oversea.sdk.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.velrorex.oversea.sdk.callback.InitCallBack;
import com.velrorex.oversea.sdk.callback.PayCallBack;
import com.velrorex.oversea.sdk.callback.ProductListCallBack;
import com.velrorex.oversea.sdk.module.EMAManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public class NeoPlatform {

    private static NeoPlatform platform;
    private static NeoPlatformBase neoBase;

    private NeoPlatform() {

    }

    /**
     * Each call replaces neoBase with whatever the configured class's getInstance returns at that
     * moment.
     */
    public static NeoPlatform getInstance() {
        if (platform == null) {
            platform = new NeoPlatform();
        }
        platformInit();
        return platform;
    }

    /**
     * 通过配置中的类名反射获取平台实现
     */
    public static void platformInit() {
        try {

            // The configured name must be a fully qualified class on the classpath; a missing
            // class or method throws and is caught below. This cast is unchecked, so a class of
            // the wrong type only fails later, at the NeoPlatformBase cast of the result.
            Class<? extends NeoPlatformBase> classBase = (Class<? extends NeoPlatformBase>) Class.forName(EMAManager.getInstance().getPlatJson().getString("platform"));
            Method method = classBase.getDeclaredMethod("getInstance");
            // getDeclaredMethod finds only a no-argument getInstance declared on that class
            // itself. It must be static, because the Class object is passed as the receiver, and
            // Java ignores the receiver only for static methods.
            neoBase = (NeoPlatformBase) method.invoke(classBase, null);

        } catch (Exception e) {
            // Failure is only printed; callers are not told, and neoBase is left unchanged.
            e.printStackTrace();
        }
    }

    /**
     * 初始化SDK
     */
    public void initSDK(Activity activity, InitCallBack callBack) {
        // Like every action here, the call is silently skipped when no platform was loaded.
        if (neoBase != null) neoBase.initSDK(activity, callBack);
    }

    /**
     * 用户登录
     */
    public void login() {
        if (neoBase != null) neoBase.login();
    }

    public void openLoginView(Activity activity) {
        if (neoBase != null) neoBase.openLoginView(activity);
    }

    /**
     * 登录成功
     */
    public void loginSuccess() {
        if (neoBase != null) neoBase.loginSuccess();
    }

    /**
     * 注销
     */
    public void logout() {
        if (neoBase != null) neoBase.logout();
    }

    /**
     * 切换账号
     */
    public void switchAccout() {
        if (neoBase != null) neoBase.switchAccout();
    }

    /**
     * 打开客服
     */
    public void openSupport() {
        if (neoBase != null) neoBase.openSupport();
    }

    /**
     * 角色升级
     */
    public void levelUp(String server_code, String server_name, String role_code, String role_name, String role_level, String vip_level) {
        // The arguments arrive as role_level then vip_level but are passed as vip_level then
        // role_level, which is the order NeoPlatformBase.levelUp declares.
        if (neoBase != null) neoBase.levelUp(server_code, server_name, role_code, role_name, vip_level, role_level);
    }


    /**
     * 充值
     *
     * @param params «支付参数»
     * @param price  «String :充值金额»
     */
    public void pay(Map<String, String> params, String price, PayCallBack callBack) {
        if (neoBase != null) neoBase.pay(params, price, callBack);
    }

    /**
     * 获取商品列表
     *
     * @param goodsIds «SKU»
     */
    public void getProductList(ArrayList<String> goodsIds, ProductListCallBack callBack) {
        if (neoBase != null) neoBase.getProductList(goodsIds, callBack);
    }

    /**
     * Application and context hooks are forwarded unchanged and reach the platform only if
     * platformInit has already succeeded.
     */
    public void applicitiononCreate(Application application) {
        if (neoBase != null) {
            neoBase.applicitiononCreate(application);
        }
    }

    public void attachBaseContext(Context base) {
        if (neoBase != null) {
            neoBase.attachBaseContext(base);
        }
    }


    public void onConfigurationChanged(Application application, Configuration newConfig) {
        if (neoBase != null) {
            neoBase.onConfigurationChanged(application, newConfig);
        }

    }

    public void onResume() {
        if (neoBase != null) {
            neoBase.onResume();
        }
    }

    public void onPause() {
        if (neoBase != null) {
            neoBase.onPause();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (neoBase != null) {
            neoBase.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroy() {
        if (neoBase != null) {
            neoBase.onDestroy();
        }
    }

    /**
     * Open-ended call keyed by type; unless the platform overrides otherFun, NeoPlatformBase only
     * logs the type.
     */
    public void otherFun(int type, Map<String, Object> paramsMap) {
        if (neoBase != null) {
            neoBase.otherFun(type, paramsMap);
        }
    }

    /**
     * 处理deep link
     */
    public void deepLink(Intent intent) {
        // Deep-link intents are passed on as they are, and the base implementation ignores them.
        if (neoBase != null) {
            neoBase.deepLink(intent);
        }
    }


    /**
     * Without a platform (its reflective init failed), each has-query answers as NeoPlatformBase
     * does by default: true.
     */
    public boolean hasUpgrade() {
        return neoBase == null || neoBase.hasUpgrade();
    }

    /**
     * 是否有绑定邮箱
     */
    public boolean hasBindEmail() {
        return neoBase == null || neoBase.hasBindEmail();
    }

    /**
     * 是否有用户评价
     */
    public boolean hasUserRating() {
        return neoBase == null || neoBase.hasUserRating();
    }

    public boolean hasSupport() {
        return neoBase == null || neoBase.hasSupport();
    }

    public boolean hasUserCenter() {
        return neoBase == null || neoBase.hasUserCenter();
    }

    public boolean hasShare() {
        return neoBase == null || neoBase.hasShare();
    }

    public boolean hasNeoCoins() {
        return neoBase == null || neoBase.hasNeoCoins();
    }
}
