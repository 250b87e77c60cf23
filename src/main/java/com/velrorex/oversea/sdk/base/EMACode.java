/*
 * Integer status codes that SDK results are reported with, grouped into ranges by feature. 1xxxx
 * is init, 2xxxx login, 3xxxx logout, 4xxxx payment and products, 5xxxx register, 6xxxx account
 * switching and 7xxxx the FETCHERVER results. General errors sit at 100001 to 100004,
 * activation-code results in the 300s and share results at 0 to 2. Callers compare a received code
 * against these constants.
 */
package com.velrorex.oversea.sdk.base;

/***
 * code 状态码
 */
public class EMACode {
    /***
     * 初始化相关状态
     */
    public static final int INITSUCCESS=10000;
    public static final int INITFALIED=10001;
    public static final int INITEXCEPTION=10002;
    public static final int INITGOOGLEERROR=10003;

    /**
     * 登录相关状态
     */
    public static final int LOGINSUCCESS=20000;
    public static final int LOGINFALIED=20001;
    public static final int LOGINCANCEL=20002;
    public static final int LOGINSWITCHSUCCESS=20003;
    public static final int LOGINSWITCHCANELL=20004;
    public static final int LOGINEXPIRED=20005;
    public static final int LOGIN_UPGERDA_EXCE=20006;

    /**
     * Account switching has its own 6xxxx range, apart from the login-switch codes 20003 and
     * 20004.
     */
    public static final int ACCOUNTSWITCHSUCCESS=60000;
    public static final int ACCOUNTSWITCHFAIL=60001;

    /**
     * 登出相关状态
     */
    public static final int LOGOUTSUCCESS=30000;
    public static final int LOGOUTFALIED=30001;

    /**
     * 支付 商品相关状态
     */
    public static final int PAYSUCCESS=40000;
    public static final int PAYFALIED=40001;
    public static final int PAYCANELI=40002;
    public static final int PAYREPEAT=40003;
    public static final int PAYEXCEPTION=40004;
    public static final int PAYDETCETION=40005;
    public static final int PRODUCTEXCEPTION=40006;
    public static final int PAY_ORDER_FALIED=40007;
    public static final int GOODSEXCEPTION=40010;
    /**
     * PAY_UNKNOW and PRODUCT_FALIED take 40008 and 40009, with GOODSEXCEPTION at 40010, so the
     * payment range runs without gaps from 40000 to 40010.
     */
    public static final int PAY_UNKNOW = 40008;
    public static final int PRODUCT_FALIED = 40009;

    /**
     * 注册相关状态
     */
    public static final int REGISTERSUCCESS=50000;
    public static final int REGISTERFALIED=50001;

    /***
     * 其他
     */
    public static final int NOTALLOWED=100002;
    public static final int INVALIDDATA=100003;
    public static final int NETWORKERROR=100004;
    public static final int TIMEOUT=100001;

    /**
     * The FETCHERVER results take the 7xxxx range: 70000, 70001 and 70002.
     */
    public static final int FETCHERVER_FAIL=70000;
    public static final int FETCHERVER_NULL=70001;
    public static final int FETCHERVER_EX=70002;

    /***
     * 激活码
     */
    public static final int ACTIVITION_COLLECTED_CODE=301;
    public static final int ACTIVITION_INVAILD_CODE=302;
    public static final int ACTIVITION_USED_CODE=303;
    public static final int ACTIVITION_UNLOGIN_CODE=310;
    public static final int ACTIVITION_UNKNOWN_CODE=311;

    /***
     * 分享
     */
    public static final int EMA_SHARE_OK=0;
    public static final int EMA_SHARE_CANCLE=1;
    public static final int EMA_SHARE_FAIL=2;
}
