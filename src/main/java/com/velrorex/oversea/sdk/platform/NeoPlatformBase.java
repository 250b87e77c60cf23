/*
 * Defines the contract that each platform implementation loaded by NeoPlatform must meet: the SDK
 * actions, payment and product queries, and the application and activity lifecycle hooks are all
 * abstract. otherFun, deepLink and the has-queries have defaults, so a subclass needs to override
 * them only when it wants different behaviour.
 */
package com.velrorex.oversea.sdk.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.callback.InitCallBack;
import com.velrorex.oversea.sdk.callback.PayCallBack;
import com.velrorex.oversea.sdk.callback.ProductListCallBack;

import java.util.ArrayList;
import java.util.Map;

public abstract class NeoPlatformBase {


    /**
     * 初始化SDK
     */
    public abstract void initSDK(Activity activity, InitCallBack callBack);

    /**
     * 用户登录
     */
    public abstract void login();

    public abstract void openLoginView(Activity activity);

    /**
     * 登录成功
     */
    public abstract void loginSuccess();

    /**
     * 注销
     */
    public abstract void logout();

    /**
     * 切换账号
     */
    public abstract void switchAccout();

    /**
     * 打开客服
     */
    public abstract void openSupport();

    /**
     * 角色升级
     */
    public abstract void levelUp(String server_code, String server_name, String role_code, String role_name, String role_vip_level, String role_level);


    /**
     * 充值
     *
     * @param params «支付参数»
     * @param price  «String :充值金额»
     */
    public abstract void pay(Map<String, String> params, String price, PayCallBack callBack);

    /**
     * 获取商品列表
     *
     * @param goodsIds «SKU»
     */
    public abstract void getProductList(ArrayList<String> goodsIds, ProductListCallBack callBack);

    public abstract void applicitiononCreate(Application application);

    public abstract void attachBaseContext(Context base);


    public abstract void onConfigurationChanged(Application application, Configuration newConfig);

    /**
     * Activity lifecycle and result callbacks; NeoPlatform forwards them only while it holds an
     * instance.
     */
    public abstract void onResume();

    public abstract void onPause();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onDestroy();

    /**
     * The default ignores paramsMap and only logs the type.
     */
    public void otherFun(int type, Map<String, Object> paramsMap) {
        EMALog.i("otherFun NeoPlatformBase otherFun type:" + type);
    }


    /**
     * The default does nothing with the intent.
     */
    public void deepLink(Intent intent) {

    }


    /**
     * Every has-query returns true here, so only an override in a subclass can make one return
     * false.
     */
    public boolean hasUpgrade(){
        return true;
    }

    /**
     * 是否有绑定邮箱
     */
    public boolean hasBindEmail(){
        return true;
    }

    /**
     * 是否有用户评价
     */
    public boolean hasUserRating(){
        return true;
    }

    public boolean hasSupport(){
        return true;
    }

    public boolean hasUserCenter(){
        return true;
    }

    public boolean hasShare(){
        return true;
    }

    public boolean hasNeoCoins(){
        return true;
    }
}
