/*
 * Builds each backend endpoint address by appending a fixed path to one of six bases resolved by
 * base(). Nothing is cached: every call reads the current setter value, and only when that is
 * unset does it look up the app string. A setter may be called at any time, and later endpoint
 * calls pick up the change; setting a base back to null or "" returns it to the fallback.
 */
package com.velrorex.oversea.sdk.base;

import android.app.Activity;
import android.text.TextUtils;

import com.velrorex.oversea.sdk.module.init.InitManager;

/**
 * Addresses of the SDK backend: six settable bases, each endpoint a path under one of them. A base
 * that was not set is the app's string setting "ema_server_url" (res/values/sdk.xml), or
 * DEFAULT_URL while there is none or no activity to read it from. The environment "testing"
 * (ResourceUtil.getEnvi) switches every base to the TESTING_ addresses.
 */
public class CheckUrl {

    /**
     * Last fallback of base(); a loopback address, so an app that sets nothing talks only to the
     * local machine.
     */
    public static final String DEFAULT_URL = "http://127.0.0.1:18080";

    /**
     * Each TESTING_ constant equals DEFAULT_URL, so none of them differs from the fallback.
     */
    public static final String TESTING_serverUrl = DEFAULT_URL;
    public static final String TESTING_baseUrl = DEFAULT_URL;
    public static final String TESTING_fetchServersUrl = DEFAULT_URL;
    public static final String TESTING_SupportUrl = DEFAULT_URL;
    public static final String TESTING_CustomUrl = DEFAULT_URL;
    public static final String TESTING_webUrl = DEFAULT_URL;

    /**
     * Null until set; base() treats null and "" alike as unset.
     */
    private static String serverUrl;
    private static String baseUrl;
    private static String fetchServersUrl;
    private static String supportUrl;
    private static String customUrl;
    private static String webUrl;

    /**
     * Give bases without a trailing slash: endpoint paths start with '/', so a base ending in '/'
     * yields a double slash before the path.
     */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static void setFetchServersUrl(String url) {
        fetchServersUrl = url;
    }

    public static void setSupportUrl(String url) {
        supportUrl = url;
    }

    public static void setCustomUrl(String url) {
        customUrl = url;
    }

    public static void setWebUrl(String url) {
        webUrl = url;
    }

    /**
     * Resolution order: the non-empty url, else the app string "ema_server_url", else DEFAULT_URL.
     * The same app string backs all six bases. Example: with serverUrl unset and no activity,
     * timeStampUrl() returns DEFAULT_URL + "/sdk/timestamp".
     */
    private static String base(String url) {
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        // Before InitManager holds an activity the app string cannot be read, so DEFAULT_URL is
        // used even when the app defines "ema_server_url".
        Activity activity = InitManager.getInstance().getActivity();
        // ResourceUtil.getString answers "" for a missing string, so a missing setting also falls
        // through to DEFAULT_URL.
        String setting = activity == null ? "" : ResourceUtil.getInstance(activity).getString("ema_server_url");
        return TextUtils.isEmpty(setting) ? DEFAULT_URL : setting;
    }

    // ---- core SDK (server) ----
    public static String timeStampUrl() {
        // All eleven endpoints in this group follow serverUrl, so setting it moves them together.
        return base(serverUrl) + "/sdk/timestamp";
    }

    public static String getIPUrl() {
        return base(serverUrl) + "/sdk/ip";
    }

    public static String getStatusUrl() {
        return base(serverUrl) + "/sdk/status";
    }

    public static String initUrl() {
        return base(serverUrl) + "/sdk/init";
    }

    public static String gameInfoUrl() {
        return base(serverUrl) + "/sdk/game-info";
    }

    public static String translatorUrl() {
        return base(serverUrl) + "/sdk/translate";
    }

    public static String refreshCode() {
        return base(serverUrl) + "/sdk/captcha";
    }

    public static String logUrl() {
        return base(serverUrl) + "/sdk/log";
    }

    public static String mobileCodeList() {
        return base(serverUrl) + "/sdk/phone-codes";
    }

    public static String reCallUrl() {
        return base(serverUrl) + "/sdk/recall";
    }

    public static String levelUrl() {
        return base(serverUrl) + "/sdk/vip-level";
    }

    // ---- accounts (custom) ----
    public static String checkLogin() {
        // The nineteen account endpoints follow customUrl.
        return base(customUrl) + "/account/login";
    }

    public static String checkRegister() {
        return base(customUrl) + "/account/register";
    }

    public static String checkTokenUrl() {
        return base(customUrl) + "/account/check-token";
    }

    public static String checkUpgrade() {
        return base(customUrl) + "/account/upgrade";
    }

    public static String checkCodeUrl() {
        return base(customUrl) + "/account/activation-status";
    }

    public static String activationUrl() {
        return base(customUrl) + "/account/activation";
    }

    public static String inviteUrl() {
        return base(customUrl) + "/account/invite";
    }

    public static String inviteVerifyUrl() {
        return base(customUrl) + "/account/invite/verify";
    }

    public static String inviteExchangeUrl() {
        return base(customUrl) + "/account/invite/exchange";
    }

    public static String emilCodeUrl() {
        return base(customUrl) + "/account/email-code";
    }

    public static String newemilCodeUrl() {
        return base(customUrl) + "/account/register/email-code";
    }

    public static String sendMobileCode() {
        return base(customUrl) + "/account/sms-code";
    }

    public static String forgotSendCode() {
        return base(customUrl) + "/account/forgot/send-code";
    }

    public static String forgotVerifyCode() {
        return base(customUrl) + "/account/forgot/verify-code";
    }

    public static String forgotRePassWord() {
        return base(customUrl) + "/account/forgot/reset";
    }

    public static String checkPassWord() {
        return base(customUrl) + "/account/forgot/mail";
    }

    public static String bindInfoUrl() {
        return base(customUrl) + "/account/bind-info";
    }

    public static String bindEmailUrl() {
        return base(customUrl) + "/account/bind-email";
    }

    public static String bindExchangeUrl() {
        return base(customUrl) + "/account/bind-reward";
    }

    // ---- payment (base) ----
    public static String getProductsUrl() {
        // The ten payment endpoints, including the browser pages, follow baseUrl.
        return base(baseUrl) + "/pay/product-ids";
    }

    public static String getProducts() {
        return base(baseUrl) + "/pay/products";
    }

    public static String createOrderUrl() {
        return base(baseUrl) + "/pay/order";
    }

    public static String payNotifyUrl() {
        return base(baseUrl) + "/pay/notify";
    }

    public static String cancleOrder() {
        return base(baseUrl) + "/pay/cancel";
    }

    public static String loginCommon() {
        return base(baseUrl) + "/pay/channels";
    }

    public static String getNeoCoins() {
        return base(baseUrl) + "/pay/coins";
    }

    public static String getDeductionNeoCoins() {
        return base(baseUrl) + "/pay/coins/deduct";
    }

    /** A page opened in the browser. */
    public static String getNeoCoinsurl() {
        return base(baseUrl) + "/pay/coins/recharge";
    }

    /** The web payment (Paymentwall) order: answers the address of its payment page. */
    public static String paymentwallUrl() {
        // The only path here ending in '/'; anything a caller appends comes directly after that
        // slash.
        return base(baseUrl) + "/payment/paymentwall-android/";
    }

    // ---- game servers (fetchServers) ----
    public static String getFetchServersUrl() {
        // The six server-list endpoints follow fetchServersUrl.
        return base(fetchServersUrl) + "/servers/list";
    }

    public static String getFetchExtServersUrl() {
        return base(fetchServersUrl) + "/servers/list-ext";
    }

    public static String getNewServersUrl() {
        return base(fetchServersUrl) + "/servers/new";
    }

    public static String getMyServersUrl() {
        return base(fetchServersUrl) + "/servers/mine";
    }

    public static String getConnectServerUrl() {
        return base(fetchServersUrl) + "/servers/connect";
    }

    public static String getDeleteServerUrl() {
        return base(fetchServersUrl) + "/servers/role-status";
    }

    // ---- web pages (support, web) ----
    public static String supportUrl() {
        // Here supportUrl names the static field, not this method, since a method call needs
        // parentheses.
        return base(supportUrl) + "/support";
    }

    public static String getQuestionnaire() {
        return base(supportUrl) + "/support/questionnaire";
    }

    public static String getWebUrl() {
        // The bare base with no path; with nothing set and no app string, this is DEFAULT_URL
        // itself.
        return base(webUrl);
    }

    public static String indexUrl() {
        return base(webUrl) + "/web/login";
    }

    /** Where the web login page sends the browser back with the login reply. */
    public static String getTokenUrl() {
        return base(webUrl) + "/web/login/token";
    }

    public static String accountUpgrade() {
        return base(webUrl) + "/web/upgrade";
    }

    public static String terms(Activity activity) {
        // The activity argument is used only for the language; base() still reads the activity
        // from InitManager.
        return base(webUrl) + "/web/terms?lang=" + NEOChangeLanguage.getLanguage(activity);
    }

    public static String privacy(Activity activity) {
        return base(webUrl) + "/web/privacy?lang=" + NEOChangeLanguage.getLanguage(activity);
    }
}
