/*
 * Single shared facade that a game calls for login, payment, support, invite and reward, server
 * and share features. Most methods check a debounce, then hand the stored Activity and their
 * arguments to a manager singleton. initSDK must run first, because it stores that Activity and
 * the init callback that later calls pass on. onCreate must run before initSDK, because it decides
 * isOpenPlatform from an asset; that flag then gates every forward to NeoPlatform. Payment runs as
 * a chain: pay checks the status, reads the channel switches from loginCommon, may fetch a coin
 * balance, may show a coin dialog in showNeoB, and ends in toPay, which picks the channel.
 */
package com.velrorex.oversea.sdk.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.LocaleList;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.RequiresApi;

import com.velrorex.oversea.sdk.base.CenteredImageSpan;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.EmulatorDetector;
import com.velrorex.oversea.sdk.base.NEOChangeLanguage;
import com.velrorex.oversea.sdk.base.NeoFoldableUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.base.log.Collections;
import com.velrorex.oversea.sdk.base.push.NotificationUtil;
import com.velrorex.oversea.sdk.base.push.PollingService;
import com.velrorex.oversea.sdk.base.push.SPHelper;
import com.velrorex.oversea.sdk.callback.BaseCallBack;
import com.velrorex.oversea.sdk.callback.BaseResultCallBack;
import com.velrorex.oversea.sdk.callback.ConnectServersCallBack;
import com.velrorex.oversea.sdk.callback.EMAShareCallBack;
import com.velrorex.oversea.sdk.callback.EMAnewServersCallBack;
import com.velrorex.oversea.sdk.callback.FBShareCallBack;
import com.velrorex.oversea.sdk.callback.FetchMyServersCallBack;
import com.velrorex.oversea.sdk.callback.FetchNewServersCallBack;
import com.velrorex.oversea.sdk.callback.FetchServersCallBack;
import com.velrorex.oversea.sdk.callback.GoodsListCallBack;
import com.velrorex.oversea.sdk.callback.InitCallBack;
import com.velrorex.oversea.sdk.callback.InviteCodeCallBack;
import com.velrorex.oversea.sdk.callback.PayCallBack;
import com.velrorex.oversea.sdk.callback.ProductListCallBack;
import com.velrorex.oversea.sdk.callback.ReCallCallBack;
import com.velrorex.oversea.sdk.callback.TranslationCallBack;
import com.velrorex.oversea.sdk.callback.VIPLevelCallBack;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.bindemail.BindEmailView;
import com.velrorex.oversea.sdk.module.bindemail.ClaimRewardView;
import com.velrorex.oversea.sdk.module.bindemail.EMABindEmailActivity;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.init.RefreshGameInfo;
import com.velrorex.oversea.sdk.module.login.ActivationManager;
import com.velrorex.oversea.sdk.module.login.EMAUser;
import com.velrorex.oversea.sdk.module.login.InviteManager;
import com.velrorex.oversea.sdk.module.login.LoginManager;
import com.velrorex.oversea.sdk.module.login.QteManager;
import com.velrorex.oversea.sdk.module.login.ReCallManager;
import com.velrorex.oversea.sdk.module.login.UserLevel;
import com.velrorex.oversea.sdk.module.pay.EmaPayActivity;
import com.velrorex.oversea.sdk.module.pay.NeoBPayManager;
import com.velrorex.oversea.sdk.module.pay.PayManager;
import com.velrorex.oversea.sdk.module.pay.PayMentManager;
import com.velrorex.oversea.sdk.module.servers.ServersManager;
import com.velrorex.oversea.sdk.module.share.EMAShareManager;
import com.velrorex.oversea.sdk.module.share.FBShare;
import com.velrorex.oversea.sdk.module.view.EMAConfirmDialog;
import com.velrorex.oversea.sdk.platform.NeoPlatform;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only instance comes from getInstance, so the role, server, payment and debounce fields below
 * belong to the whole process, not to one screen.
 */
public class EMAManager {
    /**
     * Created on first use by getInstance and never replaced afterwards.
     */
    private static EMAManager emaInstance;
    /**
     * Static, but written through this in both initSDK overloads; login, logout and switchAccout
     * pass the last callback given to initSDK.
     */
    private static InitCallBack initCallBack;
    /**
     * Null until initSDK runs; nearly every forwarding method passes it on, so those methods need
     * initSDK to have been called first.
     */
    private Activity act;
    /**
     * Holds the parameters and callback of the latest pay call, and the public getters expose
     * them; toPay does not put them into the EmaPayActivity Intent.
     */
    private Map mPayParams;
    private PayCallBack mPayCallBack;
    /**
     * Role level stored by the seven-argument connectServer; the four-argument overload leaves it
     * unchanged, so it keeps its empty default until a level has been reported.
     */
    private String lv = "";
    private String roleId = "";
    private String serverId = "";
    /**
     * Debounce state for onCheck: the time of the last checked call in milliseconds (0 means no
     * call yet) and the name passed with it.
     */
    private long firstTime = 0;
    String fun;
    /**
     * Set in onCreate from the platform asset, or by setIsOpenPlatform; every NeoPlatform forward
     * in this class except the login and logout routing checks it first.
     */
    private boolean isOpenPlatform = false;
    /**
     * Parsed platform asset; openSupport reads its "support" key. It stays null when onCreate
     * finds no platform.
     */
    private JSONObject platJson = null;

    private EMAManager() {
    }

    /**
     * synchronized keeps two threads from each creating an instance on first access.
     */
    public static synchronized EMAManager getInstance() {
        if (emaInstance == null) {
            emaInstance = new EMAManager();
        }
        return emaInstance;
    }

    /**
     * Order matters here: the language is switched before anything else, the Activity and callback
     * are stored, the platform is initialised only when onCreate already enabled it, and then the
     * core init and both payment backends start.
     */
    public void initSDK(Activity act, String secret, int isTest, int version, InitCallBack cb) {
        EMALog.i("initSDK");

        NEOChangeLanguage.switchLanguage(act);
        this.act = act;
        this.initCallBack = cb;

        // If onCreate has not run yet, the flag is still false and the platform is skipped for
        // this init.
        if (isOpenPlatform) {
            NeoPlatform.getInstance().initSDK(act, this.initCallBack);
        }

        // The version is passed as a string. This overload always uses unity version 0.
        InitManager.getInstance().init(this.act, secret, isTest, version + "", 0, cb);
        // Both payment managers are prepared at init, and toPay prepares the chosen one again just
        // before paying.
        PayManager.getInstance().initServer(this.act);
        PayMentManager.getInstance().initServer(this.act);
    }

    /**
     * Same as the other initSDK, but the caller supplies the unity version passed to InitManager.
     */
    public void initSDK(Activity act, String secret, int isTest, int version,int unityVersion, InitCallBack cb) {
        EMALog.i("initSDK");

        NEOChangeLanguage.switchLanguage(act);
        this.act = act;
        this.initCallBack = cb;

        if (isOpenPlatform) {
            NeoPlatform.getInstance().initSDK(act, this.initCallBack);
        }

        // Same steps as the other overload; the only difference is that unityVersion is passed
        // through to InitManager instead of 0.
        InitManager.getInstance().init(this.act, secret, isTest, version + "",unityVersion, cb);
        PayManager.getInstance().initServer(this.act);
        PayMentManager.getInstance().initServer(this.act);
    }


    /**
     * Logs out through whichever side EMAUtil.isTransfer("login") selects, then runs the separate
     * platform logout step, and then always logs in again through LoginManager with the stored
     * init callback.
     */
    public void switchAccout() {
        EMALog.i("switchAccout");
        // When EMAUtil.onCheck() returns true the whole switch is skipped and no callback fires.
        if (EMAUtil.onCheck()) return;
        NEOChangeLanguage.setLanguage(act, NEOChangeLanguage.getLanguage(act));

        // isTransfer("login") picks LoginManager when true and NeoPlatform when false; the same
        // test routes login and logout below.
        if (EMAUtil.isTransfer("login")) {
            LoginManager.getInstance().logout(act, initCallBack);
        } else {
            NeoPlatform.getInstance().logout();
        }

        try {
            // An exception thrown by this platform step is logged and swallowed, so the login that
            // follows still runs.
            if (!EMAUtil.isTransfer("logout")) {
                NeoPlatform.getInstance().logout();
            }
        } catch (Exception e) {
            EMALog.e("logout NeoUtils.isTransfer(logout) " + e);
        }


        LoginManager.getInstance().login(act, initCallBack);
    }

    /**
     * Routed the same way as logout; no callback is passed on the NeoPlatform path.
     */
    public void login() {
        EMALog.i("login");
        if (EMAUtil.onCheck()) return;
        if (EMAUtil.isTransfer("login")) {
            LoginManager.getInstance().login(act, initCallBack);
        } else {
            NeoPlatform.getInstance().login();
        }
    }

    /**
     * Unlike login, this method has no EMAUtil.onCheck() guard, so it runs on every call.
     */
    public void logout() {
        EMALog.i("logout");

        if (EMAUtil.isTransfer("login")) {
            LoginManager.getInstance().logout(act, initCallBack);
        } else {
            NeoPlatform.getInstance().logout();
        }

        try {
            if (!EMAUtil.isTransfer("logout")) {
                NeoPlatform.getInstance().logout();
            }
        } catch (Exception e) {
            EMALog.e("logout NeoUtils.isTransfer(logout) " + e);
        }
    }


    /**
     * Debounced under the name "updateUserInfo"; LoginManager.accountUpgrade receives the
     * arguments unchanged.
     */
    public void updateUserInfo(String serverId, String roleId, String roleName, String customData) {
        EMALog.i("updateUserInfo");
        if (onCheck("updateUserInfo")) return;
        LoginManager.getInstance().accountUpgrade(serverId, roleId, roleName, customData);
    }

    public void savePlayerInfo(String playerId, String playerName, String serverId, String serverName) {
        EMALog.i("savePlayerInfo");
    }

    /**
     * With the platform on, the platform JSON decides: "support" equal to "true" opens the
     * platform screen, and any other value falls back to the LoginManager screens chosen by
     * EMAUtil.isZd.
     */
    public void openSupport(String roleId, String roleName, String serverId, String serverName) {
        EMALog.i("openSupport");

        if (onCheck("openSupport")) return;
        if (isOpenPlatform) {
            try {
                // getString throws JSONException when "support" is absent; the catch below logs
                // it, and then no support screen opens at all.
                if (getPlatJson().getString("support").equals("true")) {
                    NeoPlatform.getInstance().openSupport();
                } else {
                    if (EMAUtil.isZd(act)) {
                        // This path passes lv, the level last stored by connectServer, in place of
                        // the server id. The argument order also differs from support().
                        LoginManager.getInstance().openSupport(act, roleName, roleId, lv, serverName);
                    } else {
                        LoginManager.getInstance().support(act, roleId, roleName, serverId, serverName);
                    }
                }
            } catch (JSONException e) {
                EMALog.e("openSupport JSONException:" + e);
            }
        } else {
            // Without the platform, the choice rests only on EMAUtil.isZd, using the same two
            // LoginManager calls as the fallback above.
            if (EMAUtil.isZd(act)) {
                LoginManager.getInstance().openSupport(act, roleName, roleId, lv, serverName);
            } else {
                LoginManager.getInstance().support(act, roleId, roleName, serverId, serverName);
            }
        }
    }

    /**
     * No debounce here; when UserLevel reports no questionnaire, the user only sees a toast and
     * nothing is returned to the caller.
     */
    public void callQuestionnaire(String roleId, String roleName, String serverId) {
        if (UserLevel.getInstance().isQuestionnaire()) {
            QteManager.getInstance().callQuestionnaire(act, roleId, roleName, serverId);
        } else {
            EMALog.i("no questionnaire");
            ToastHelper.toast(act, "no questionnaire");
        }
    }

    /**
     * Check whether the questionnaire is opened
     * true:open
     * false:not open
     */
    public boolean isQuestionnaire() {
        return UserLevel.getInstance().isQuestionnaire();
    }


    /**
     * Returns the raw Map stored by the latest pay call, or null before any pay.
     */
    public Map getmPayParams() {
        return mPayParams;
    }

    public void setmPayParams(Map mPayParams) {
        this.mPayParams = mPayParams;
    }

    public PayCallBack getmPayCallBack() {
        return mPayCallBack;
    }

    public void setmPayCallBack(PayCallBack mPayCallBack) {
        this.mPayCallBack = mPayCallBack;
    }

    /**
     * Stores the request for the getters, refuses payment when the status is closed, and otherwise
     * asks loginCommon for the live channel switches before choosing how to pay.
     */
    public void pay(final Map<String, String> payParams, final PayCallBack payListener) {
        EMALog.i("pay");

        // A call blocked by EMAUtil.onCheck() returns without calling payListener.
        if (EMAUtil.onCheck()) return;
        this.mPayParams = payParams;
        this.mPayCallBack = payListener;

        // Status values "3" and "5" mean recharge is closed: for example, status "5" gives a toast
        // and didFail(40001, ...) without any network call.
        final String status = SdkConfig.getInstance().getStatus();
        EMALog.i("status:" + status);
        if (status.equals("3") || status.equals("5")) {
            EMALog.e("The recharge has been closed and cannot be recharged！");
            ToastHelper.toast(act, "The recharge has been closed and cannot be recharged！");
            payListener.didFail(40001,"Recharge is closed！");
        } else {
            // The switches are fetched again on every payment, so a server-side change takes
            // effect at the next purchase.
            PayMentManager.getInstance().loginCommon(act, new BaseResultCallBack() {
                @Override
                public void didSuccess(final String response) {
                    EMALog.i("pay loginCommon didSuccess" + response);
                    try {
                        JSONObject data = new JSONObject(response);
                        // The three switches come from the loginCommon response. getString throws
                        // when a key is absent, and that throw ends here in the outer catch, which
                        // reports it to payListener.
                        final boolean isOpenPayMent = data.getString("paymentwall").equals("1");
                        final boolean isOpenGoogle = data.getString("default_pay").equals("1");
                        final String openNeoB = data.getString("neo_coin_switch");
                        // openNeoB keeps the raw switch value for the test below, while isOpenNeoB
                        // is true only for "1".
                        final boolean isOpenNeoB = data.getString("neo_coin_switch").equals("1");
                        final String neo_buff = data.getString("new_coin_buff");
                        final String old_buff = data.getString("old_coin_buff");
                        // The balance is fetched when the switch is "0" or "1", so even with coins
                        // disabled the balance reaches showNeoB. Any other value, for example "2",
                        // goes straight to toPay with a balance of 0.
                        if (openNeoB.equals("0") || openNeoB.equals("1")) {
                            NeoBPayManager.getInstance().getNeoCoin(act, new BaseResultCallBack() {
                                @Override
                                public void didSuccess(String response) {
                                    try {
                                        JSONObject data = new JSONObject(response);
                                        // A missing or non-numeric neo_coin_balance throws, and
                                        // the catch falls back to toPay with a balance of 0.
                                        double neoCoins = data.getDouble("neo_coin_balance");
                                        showNeoB(isOpenGoogle, isOpenPayMent, isOpenNeoB, payParams, payListener, neoCoins, neo_buff, old_buff);
                                    } catch (Exception e) {
                                        EMALog.w("getNeoCoin Exception" + e.getLocalizedMessage());
                                        toPay(isOpenGoogle, isOpenPayMent, isOpenNeoB, 0, payParams, neo_buff, old_buff, payListener);
                                    }
                                }

                                @Override
                                public void didFail(int error, String msg) {
                                    // A failed balance lookup does not fail the purchase; it
                                    // continues with a balance of 0.
                                    toPay(isOpenGoogle, isOpenPayMent, isOpenNeoB, 0, payParams, neo_buff, old_buff, payListener);
                                }
                            });
                        } else {
                            toPay(isOpenGoogle, isOpenPayMent, isOpenNeoB, 0, payParams, neo_buff, old_buff, payListener);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        payListener.didFail(100003, e.getLocalizedMessage());
                    }
                }

                @Override
                public void didFail(int error, String msg) {
                    // A failed loginCommon shows its message and reports the same error code to
                    // the caller.
                    EMALog.w("pay loginCommon didFail:" + error + " , error:" + msg);
                    ToastHelper.toast(act, msg);
                    payListener.didFail(error, msg);
                }
            });
        }
    }

    /**
     * Offers to pay with coins when the balance covers the product. Confirming pays with coins
     * directly; declining, or any failure in here, continues to toPay.
     */
    private void showNeoB(final boolean isOpenGoogle, final boolean isOpenPayMent, final boolean isOpenNeoB, final Map<String, String> payParams, final PayCallBack payListener, final double neoCoins, String neo_buff, String old_buff) {
        try {
            final String productId = payParams.get("product_id");
            // The Object-to-double cast unboxes, so a product_id that is missing from the sku map
            // throws NullPointerException, and the catch at the end sends the flow to toPay.
            double sku = (double) PayMentManager.getInstance().getSkuMap().get(productId);
            String google = (String) PayManager.getInstance().getGoogleMap().get(productId);
            // Without a store price string, the label is built from the sku: for example, 5.0
            // gives "USD " followed by EMAUtil.numberFormat(5.0).
            if (TextUtils.isEmpty(google)) {
                google = "USD " + EMAUtil.numberFormat(sku);
            }
            // The price is compared in hundredths: sku 5.0 gives needPay 500, so a balance of 500
            // shows the dialog and 499 does not.
            long needPay = (long) (sku * 100);
            EMALog.i("showNeoB neoCoins:" + neoCoins + ",needPay:" + needPay);
            // neoCoins > 0 also keeps the dialog away when the balance is 0, even for a product
            // priced at 0.
            if (neoCoins > 0 && neoCoins >= needPay) {
                // The three coloured HTML fragments fill the format slots of the "neo_pay_notice"
                // string in this order: balance, coin price, store price label.
                String textStr = ResourceUtil.getInstance(act).getString("neo_pay_notice");
                textStr = String.format(textStr,
                        "<font color='#409eff'> " + EMAUtil.getDecim(neoCoins) + "   </font> ",
                        "<font color='#409eff'> " + EMAUtil.numberFormat(sku) + "  </font>   ",
                        "<font color='#409eff'> " + google + "</font>  ");


                // The literal marker "[Neo Coins]" is where an icon goes: text with two markers
                // splits into three pieces, and an icon follows each of the first two.
                String regex = "\\[Neo Coins\\]";
                String[] textStrs = textStr.split(regex);

                SpannableStringBuilder builder = new SpannableStringBuilder();
                for (int i = 0; i < textStrs.length; i++) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        builder.append(Html.fromHtml(textStrs[i], Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        builder.append(Html.fromHtml(textStrs[i]));
                    }
                    // The icon span below covers exactly this one-character space, so the drawable
                    // appears in its place; the second space at the end of the loop keeps the text
                    // apart.
                    builder.append(" ");
                    if (i != textStrs.length - 1) {
                        Drawable d = act.getResources().getDrawable(ResourceUtil.getInstance(act).getIdentifier("neo_icon", "drawable"), null);
                        d.setBounds(0, 0, EMAUtil.dp2px(act, 16), EMAUtil.dp2px(act, 16));
                        CenteredImageSpan imageSpan = new CenteredImageSpan(d);
                        // A fresh drawable is loaded for each marker and sized to 16 dp square
                        // before being wrapped in CenteredImageSpan.
                        builder.setSpan(imageSpan, builder.length() - 1, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    builder.append(" ");
                }


                // The dialog body is the built text; the confirm button shows the sku with a coin
                // icon and the cancel button shows the store price label.
                final EMAConfirmDialog dialog2 = new EMAConfirmDialog(act, builder);

                // The trailing space is the character the icon span replaces: sku 5.0 gives "5.0 "
                // with the icon over its last character.
                SpannableString ss = new SpannableString(sku + " ");
                Drawable d = act.getResources().getDrawable(ResourceUtil.getInstance(act).getIdentifier("neo_icon", "drawable"), null);
                d.setBounds(0, 0, EMAUtil.dp2px(act, 16), EMAUtil.dp2px(act, 16));
                CenteredImageSpan imageSpan = new CenteredImageSpan(d);
                ss.setSpan(imageSpan, ss.length() - 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                dialog2.setTitleText(ResourceUtil.getInstance(act).getString("neo_pay_tips"));
                dialog2.setOkText(ss);

                dialog2.setCancelText(google);


                // Confirm pays with coins straight away and does not go through toPay, so the
                // channel switches are not consulted.
                dialog2.setClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PayManager.getInstance().NeoBPay(act, payParams, payListener);
                        dialog2.dismiss();
                    }
                }, new View.OnClickListener() {
                    // Decline passes the real balance on, so the EmaPayActivity picker in toPay
                    // can show it.
                    @Override
                    public void onClick(View v) {
                        dialog2.dismiss();
                        toPay(isOpenGoogle, isOpenPayMent, isOpenNeoB, neoCoins, payParams, neo_buff, old_buff, payListener);
                    }
                });
                dialog2.show();

            } else {
                toPay(isOpenGoogle, isOpenPayMent, isOpenNeoB, neoCoins, payParams, neo_buff, old_buff, payListener);
            }
        } catch (Exception e) {
            EMALog.w("showNeoB Exception:" + e.getLocalizedMessage());
            toPay(isOpenGoogle, isOpenPayMent, isOpenNeoB, neoCoins, payParams, neo_buff, old_buff, payListener);
        }

    }

    /**
     * Picks the payment path from the three switches. It runs on the UI thread because it is
     * reached from network callbacks and from dialog clicks.
     */
    private void toPay(final boolean isOpenGoogle, final boolean isOpenPayMent, final boolean isOpenNeoB, final double neoCoins, final Map<String, String> payParams, final String neo_buff, final String old_buff, final PayCallBack payListener) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Counts the open channels: 0 fails with 40001, 2 or 3 open EmaPayActivity, and
                // exactly 1 pays directly through that channel.
                int allOpen = 0;
                if (isOpenGoogle) allOpen++;
                if (isOpenPayMent) allOpen++;
                if (isOpenNeoB) allOpen++;

                if (allOpen == 0) {// None of the three is open
                    EMALog.e("The recharge has been closed and cannot be recharged！");
                    ToastHelper.toast(act, "The recharge has been closed and cannot be recharged！");
                    payListener.didFail(40001,"Recharge is closed！");
                } else if (allOpen >= 2) {// Two or more choices: let the user pick
                    // Only the switches, the balance and the two buff strings are put in the
                    // Intent; the payment request itself stays in the fields set by pay.
                    Intent payIntent = new Intent(act, EmaPayActivity.class);
                    payIntent.putExtra("isOpenGoogle", isOpenGoogle);
                    payIntent.putExtra("isOpenPayMent", isOpenPayMent);
                    payIntent.putExtra("isOpenNeoB", isOpenNeoB);
                    payIntent.putExtra("neoCoins", neoCoins);
                    payIntent.putExtra("neo_buff", neo_buff);
                    payIntent.putExtra("old_buff", old_buff);
                    act.startActivity(payIntent);
                } else if (isOpenGoogle) {
                    // With a single channel, its manager is initialised again right before paying,
                    // in case initSDK's setup is out of date.
                    PayManager.getInstance().initServer(act);
                    PayManager.getInstance().pay(payParams, payListener);
                } else if (isOpenPayMent) {
                    PayMentManager.getInstance().initServer(act);
                    PayMentManager.getInstance().pay(payParams, payListener);
                } else if (isOpenNeoB) {
                    PayManager.getInstance().initServer(act);
                    PayManager.getInstance().NeoBPay(act, payParams, payListener);
                } else {
                    EMALog.e("The recharge has been closed and cannot be recharged！");
                    ToastHelper.toast(act, "The recharge has been closed and cannot be recharged！");
                    payListener.didFail(40001,"Recharge is closed！");
                }
            }
        });

    }



    /**
     * The same callback is handed to both PayMentManager and PayManager, one after the other.
     */
    public void getProductList(ProductListCallBack callBack) {
        EMALog.i("getProductList");
        if (onCheck("getProductList")) return;
        PayMentManager.getInstance().getProductList(callBack,false);
        PayManager.getInstance().getProductList(callBack);

    }


    public List<String> getSkuDetail(List<String> skuList) {
        EMALog.i("getSkuDetail");

        return null;
    }

    public void getGoodsList(final GoodsListCallBack callBack) {
        PayManager.getInstance().getGoodsList(callBack);
    }

    /**
     * Debounced under its own name and passed on to PayManager unchanged.
     */
    public void GoodsNotify(Map<String, String> paramsMap, PayCallBack payCallBack) {
        if (onCheck("GoodsNotify")) return;

        PayManager.getInstance().GoodsNotify(paramsMap, payCallBack);
    }


    /**
     * Returns ActivationManager's integer result directly; there is no debounce here.
     */
    public int checkGiftCode(String code, String serverId, String roleId) {
        EMALog.i("checkGiftCode");
        return ActivationManager.getInstance().giftCode(act, code, serverId, roleId);
    }


    public void userRating() {
        EMALog.i("userRating");
        EMAUtil.userRating(act);
    }

    public void getTranslation(String text, String toLang, TranslationCallBack cb) {
        EMALog.i("getTranslation" + text + "," + toLang);
        EMAUtil.getTranslation(act, text, toLang, cb);
    }

    public boolean checkUpdate() {
        return InitManager.getInstance().checkUpdate();
    }


    public void setDebugMode(boolean openDebug) {
        EMALog.setDebugMode(openDebug);
    }

    public boolean isInited() {
        return InitManager.getInstance().isInited();
    }

    /**
     * Blocks a repeat of the same action within 2 s. A call passes if it is the first one, if more
     * than 2000 ms have passed since the last checked call, or if the stored name does not end
     * with the new name. Every call, blocked or not, moves the timestamp. Example with "bindInfo":
     * t=0 passes, t=1500 is blocked, t=3000 is blocked again (1500 ms after the last one), t=5100
     * passes.
     */
    public boolean onCheck(String fun) {
        long SystemTime = System.currentTimeMillis();
        // 0 works as the "no call yet" value because System.currentTimeMillis() is never 0 in
        // practice.
        if (firstTime == 0) {
            firstTime = SystemTime;
            this.fun = fun;
            return false;
        } else if (firstTime != 0 && SystemTime - firstTime > 2000) {
            firstTime = SystemTime;
            this.fun = fun;
            return false;
        } else if (!this.fun.endsWith(fun)) {
            firstTime = SystemTime;
            this.fun = fun;
            return false;
        }

        // Blocked calls also refresh the timestamp, so steady tapping less than 2 s apart stays
        // blocked.
        firstTime = SystemTime;
        EMALog.i(" onCheck: Do not click more than 2 seconds!:" + this.fun);
        return true;
    }


    /**
     * Shows a confirm dialog. The negative button, labelled with "ema_ok", finishes the activity
     * and ends the process; the positive button, labelled with "ema_cancel", only closes the
     * dialog.
     */
    public void exitGame(final Activity context) {
        ResourceUtil resourceUtil = ResourceUtil.getInstance(context);
        ResourceUtil.getInstance(context).getIdentifier("newDialog", "style");
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(resourceUtil.getString("ema_exit"))
                .setMessage(resourceUtil.getString("ema_exit_text"))
                .setNegativeButton(resourceUtil.getString("ema_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // System.exit(0) right after finish() ends the process at once, without
                        // waiting for the normal activity teardown.
                        dialog.dismiss();
                        context.finish();
                        System.exit(0);
                    }
                })
                .setPositiveButton(resourceUtil.getString("ema_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }


    //////////////////////////////////////////////////////////////////////////// Activity start
    public void getInciteCode(final String serverId, final String roleId, final InviteCodeCallBack inviteCodeCallBack) {
        // The three invite calls share one pattern: a debounce under their own name, then
        // InviteManager with the stored Activity.
        if (onCheck("getInciteCode")) return;
        InviteManager.getInstance().invite(act, serverId, roleId, inviteCodeCallBack);
    }

    public void checkInciteCodeVerify(final String inviteCode, final String pathId, final String serverId, final String roleId, final InviteCodeCallBack inviteCodeCallBack) {
        if (onCheck("checkInciteCodeVerify")) return;
        InviteManager.getInstance().inviteVerify(act, inviteCode, pathId, serverId, roleId, inviteCodeCallBack);
    }

    public void inciteCodeExchange(final String inviteCode, final String pathId, final String serverId, final String roleId, final InviteCodeCallBack inviteCodeCallBack) {
        if (onCheck("inciteCodeExchange")) return;
        InviteManager.getInstance().inviteExchange(act, inviteCode, pathId, serverId, roleId, inviteCodeCallBack);
    }


    /**
     * Debounced under the name "bindInfo"; the path id and callback go to LoginManager unchanged.
     */
    public void bindInfo(String pathId, BaseCallBack baseCallBack) {
        EMALog.i("bindInfo!");
        if (onCheck("bindInfo")) return;
        LoginManager.getInstance().bindInfo(act, pathId, baseCallBack);
    }


    /**
     * Both flags come from LoginManager as it stands at the time of the call.
     */
    public boolean isBindEmail() {
        return LoginManager.getInstance().getIsBind();
    }

    public boolean isBindExchange() {
        return LoginManager.getInstance().getIsFetch();
    }

    /**
     * If an email is already bound, the user only gets a toast with the reward text and the
     * address; otherwise the bind screen opens in bind mode.
     */
    public void bindEmail(final BaseCallBack baseCallBack) {
        if (onCheck("bindEmail")) return;
        EMALog.i("open bind activity!");
        try {
            // The callback is registered before the branch, so it is in place whichever way the
            // method goes.
            BindEmailView.getInstance().setmBaseCallBack(baseCallBack);
            if (LoginManager.getInstance().getIsBind() && !TextUtils.isEmpty(LoginManager.getInstance().getEmail())) {
                ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_rewardtext") + LoginManager.getInstance().getEmail());
            } else {
                Intent intent = new Intent(act, EMABindEmailActivity.class);
                intent.putExtra("isOpenBind", true);
                act.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Requires a bound email. It then shows any pending error, redeems directly when the reward is
     * already fetchable, or opens the bind screen in claim mode with the ids.
     */
    public void claimReward(String server_id, String role_id, String path_id, final BaseCallBack baseCallBack) {
        EMALog.i("open claimReward!");
        if (onCheck("claimReward")) return;
        try {
            // An unbound user ends the call here; only a log line is written and the callback is
            // not invoked.
            if (!LoginManager.getInstance().getIsBind()) {
                EMALog.i("User is not bind!");
                return;
            }
            ClaimRewardView.getInstance().setmBaseCallBack(baseCallBack);

            // A non-empty errorMsg on ClaimRewardView stops the claim and shows that message
            // instead.
            if (!TextUtils.isEmpty(ClaimRewardView.getInstance().errorMsg)) {
                ToastHelper.toast(act, ClaimRewardView.getInstance().errorMsg);
            } else {
                if (LoginManager.getInstance().getIsFetch()) {
                    ClaimRewardView.getInstance().bindExchange(act, server_id, role_id, path_id);
                } else {
                    Intent intent = new Intent(act, EMABindEmailActivity.class);
                    intent.putExtra("isOpenBind", false);
                    intent.putExtra("server_id", server_id);
                    intent.putExtra("role_id", role_id);
                    intent.putExtra("path_id", path_id);
                    act.startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * ReCallManager always receives false for its fourth argument from this entry point.
     */
    public void reCall(String roleId, String type, final ReCallCallBack reCallCallBack) {
        EMALog.i("reCall !");
        if (onCheck("reCall")) return;
        ReCallManager.getInstance().reCall(act, roleId, type, false, reCallCallBack);
    }


    /**
     * Debounced under the name "getVIPLevel"; the server id, role id and callback go to UserLevel
     * unchanged.
     */
    public void getVIPLevel(String serverId, String roleId, final VIPLevelCallBack vipLevelCallBack) {
        EMALog.d("getVIPLevel !");
        if (onCheck("getVIPLevel")) return;
        UserLevel.getInstance().getVIPLevel(act, serverId, roleId, vipLevelCallBack);
    }

    //////////////////////////////////////////////////////////////////////////// Activity end


    public void onCreate(Application application) {
        //Language initialization
        NEOChangeLanguage.setLanguage(application, NEOChangeLanguage.getLanguage(application));
        // Decides isOpenPlatform. The platform is enabled only when checkPlatform passes and the
        // asset text is non-empty and parses as JSON.
        try {
            if (EMAUtil.checkPlatform(application)) {
                EMALog.i("NeoPlatform #####checkPlatform true");
               // The text read from the asset becomes platJson below.
               String platformText = EMAUtil.getAssetString(application, "NeoPlatform/NeoPlatform"); //有值时打开平台
                isOpenPlatform = true;
                // Empty text clears the flag, and new JSONObject on it then throws, so the catch
                // also skips the foldable and emulator setup below.
                if (TextUtils.isEmpty(platformText)) isOpenPlatform = false;
                EMALog.i("NeoPlatform #####checkPlatform :" + platformText);
                setPlatJson(new JSONObject(platformText));
            } else {
                EMALog.i("NeoPlatform #####checkPlatform false");
                isOpenPlatform = false;
            }
            // Platform onCreate runs only after platJson has been parsed successfully.
            if (isOpenPlatform) NeoPlatform.getInstance().applicitiononCreate(application);
            //Folding screen initialization
            NeoFoldableUtil.initialize(application);
            //Simulator initialization
            EmulatorDetector.initialize(application);
        } catch (Exception e) {
            // An exception from any step, including the foldable or emulator setup, leaves the
            // platform disabled, even if the platform's onCreate has already run.
            isOpenPlatform = false;
            EMALog.e("NeoPlatform checkPlatform Exception" + e);
        }
    }

    /**
     * The host receives the language-adjusted context, while the platform is given the original
     * newBase.
     */
    public Context attachBaseContext(Context newBase){
        Context context = languageWork(newBase);
        if (isOpenPlatform) NeoPlatform.getInstance().attachBaseContext(newBase);
        return context;
    }

    /**
     * Below API 26 the context is returned unchanged, so the saved language is not applied through
     * this path.
     */
    private Context languageWork(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? updateResources(context) : context;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Context updateResources(Context context) {
        // The stored language code is used directly as a Locale language; the Configuration from
        // getResources is changed in place and then used to build a new context.
        String language = NEOChangeLanguage.getLanguage(context);// Get the selected local info
        Locale locale = new Locale(language);
        Configuration configuration = context.getResources().getConfiguration();
        // Setting both the locale and the locale list keeps Configuration.getLocales consistent
        // with the chosen language.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            configuration.setLocales(new LocaleList(locale));
            return context.createConfigurationContext(configuration);
        } else {
            configuration.setLocale(locale);
            return context.createConfigurationContext(configuration);
        }
    }

    /**
     * Forwarded only when the platform is enabled; nothing else in this class reacts to
     * configuration changes.
     */
    public void onConfigurationChanged(Application application, Configuration newConfig){
        if (isOpenPlatform) NeoPlatform.getInstance().onConfigurationChanged(application, newConfig);
    }


    /**
     * Refreshes the timestamp, checks purchases in the background, and resumes the platform.
     */
    public void onResume() {
        EMALog.i("onResume");
        EMAUtil.getTimestamp(true);
        try {
            // Any exception thrown while scheduling the purchase check is ignored, so the platform
            // onResume still runs.
            ThreadUtil.runInSubThread(new Runnable() {
                @Override
                public void run() {
                    PayManager.getInstance().getPurchases(1);
                }
            });
        } catch (Exception e) {

        }
        // The platform's resume runs last, after the purchase check has been scheduled.
        if (isOpenPlatform) NeoPlatform.getInstance().onResume();
    }


    public void onPause() {
        EMALog.i("onPause");
        if (isOpenPlatform) NeoPlatform.getInstance().onPause();
    }

    /**
     * PayManager is always told to clean up; the platform only when it is enabled.
     */
    public void onDestroy() {
        EMALog.i("onDestroy");
        PayManager.getInstance().onDestroy();
        if (isOpenPlatform) NeoPlatform.getInstance().onDestroy();
    }

    /**
     * Traditional onActivityResult interface
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is offered to the platform (when enabled), then to PayManager, then to the
        // share handler; none of them stops the others.
        EMALog.i("onActivityResult");
        if (isOpenPlatform) NeoPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
        PayManager.getInstance().onActivityResult(requestCode, resultCode, data);
        // Throwable is caught here, so even an Error from the share handler does not reach the
        // host activity.
        try {
            FBShare.getInstance().onActivityResult(requestCode,resultCode,data);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }


    /**
     * Whatever the outcome, the permission state is logged on a background thread through
     * Collections under the type "EMA_SDK_AUTH".
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                Collections.getInstance().saveLog(act, "EMA_SDK_AUTH", EMAUtil.getLogMsg(act));
            }
        });
        EMALog.i("onRequestPermissionsResult");
        if (requestCode == 20003 && grantResult.length > 0) {
            int result = grantResult[0];
        }
    }


    /**
     * Both share methods go straight to FBShare without a debounce or a login check.
     */
    public void shareLinkContent(String url, String hashtag, final FBShareCallBack fbShareCallBack) {
        FBShare.getInstance().shareLinkContent(url, hashtag, fbShareCallBack);
    }

    public void sharePhoto(Bitmap bitmap, String hashtag, final FBShareCallBack fbShareCallBack) {
        FBShare.getInstance().sharePhoto(bitmap, hashtag, fbShareCallBack);
    }

    /**
     * The callback is stored before the switch, so it is replaced even when shareMode is outside
     * 1–4 and no share starts.
     */
    public void shareForThirdParty(int shareMode, String url, String text, String hashtag,final EMAShareCallBack shareCallBack) {
        EMAShareManager.getInstance().setShareCallBack(shareCallBack);
        EMALog.i("thirdParty："+shareMode);
        // 1 is the Facebook share, 2 is Twitter, 3 is Instagram, and 4 is the Facebook link share.
        switch (shareMode) {
            case 1:
                EMAShareManager.getInstance().shareForFaceBook(url, hashtag);
                break;
            case 2:
                EMAShareManager.getInstance().shareForTwitter(act, url, text, hashtag);
                break;
            case 3:
                EMAShareManager.getInstance().shareForIns(act, url);
                break;

            case 4:
                EMAShareManager.getInstance().shareForFBLink(url, hashtag);
                break;
        }
    }



    /**
     * The caller's type and text go straight to Collections with the stored Activity.
     */
    public void logReport(String type, String logString) {
        EMALog.i("logReport");
        Collections.getInstance().saveLog(act, type, logString);
    }


    /**
     * All the scheduling arguments go to NotificationUtil unchanged.
     */
    public void savePushData(int pushType, String title, String text, long time, int utcOffset, int dataType, String className) {
        NotificationUtil.getInstance().savePushData(act, pushType, title, text, time, utcOffset, dataType, className);


        EMALog.i("savePushData end:" + dataType);
    }

    /**
     * Starts PollingService with an explicit Intent that also carries its action string; any
     * exception from starting it is printed and dropped.
     */
    public void startService() {
        try {
            Intent intent = new Intent(act, PollingService.class);
            intent.setAction("com.velrorex.oversea.sdk.base.push.PollingService");
            act.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops the same component that startService starts; unlike startService, an exception here is
     * not caught.
     */
    public void closeService() {
        Intent intent = new Intent(act, PollingService.class);
        intent.setAction("com.velrorex.oversea.sdk.base.push.PollingService");
        act.stopService(intent);

    }

    public void deletPushData(Activity act) {
        SPHelper.clear();
    }


    /**
     * The server list calls have no debounce and no login check, unlike connectServer.
     */
    public void fetchServers(String serverId, String utc, String columns, String pageNum, String limit, FetchServersCallBack fCallBack) {
        EMALog.i("fetchServers");
        ServersManager.getInstance().fetchServers(act, serverId, utc, columns, pageNum, limit, fCallBack);
    }

    public void fetchServersExt(String serverId, String utc, String columns, String pageNum, String limit, FetchServersCallBack fCallBack) {
        EMALog.i("fetchServersExt");

        ServersManager.getInstance().fetchServersExt(act, serverId, utc, columns, pageNum, limit, fCallBack);
    }

    public void fetchServers(String serverId, String utc, String columns, String pageNum, String limit, String type, FetchServersCallBack fCallBack) {
        EMALog.i("fetchServers");

        ServersManager.getInstance().fetchServers(act, serverId, utc, columns, pageNum, limit, type, fCallBack);
    }

    /**
     * Passes "1" as an extra argument to ServersManager and forwards the result and error to the
     * new callback type.
     */
    public void fetchServersNew(String serverId, String utc, String columns, String pageNum, String limit, String type, final EMAnewServersCallBack fCallBack) {

        EMALog.i("fetchServersNew");
        ServersManager.getInstance().fetchServers(act, serverId, utc, columns, pageNum, limit, type, "1", new FetchServersCallBack() {
            @Override
            public void didSuccess(JSONObject result) {
                fCallBack.didSuccess(result);
            }

            @Override
            public void didError(int errorCode, String msg) {
                fCallBack.didError(errorCode, msg);
            }
        });

    }

    public void fetchServersExt(String serverId, String utc, String columns, String pageNum, String limit, String type, FetchServersCallBack fCallBack) {
        EMALog.i("fetchServersExt");

        ServersManager.getInstance().fetchServersExt(act, serverId, utc, columns, pageNum, limit, type, fCallBack);
    }


    public void fetchNewServers(String columns, FetchNewServersCallBack fCallBack) {
        EMALog.i("fetchNewServers");

        ServersManager.getInstance().fetchNewServers(act, columns, fCallBack);
    }


    public void fetchMyServers(String columns, FetchMyServersCallBack fCallBack) {
        EMALog.i("fetchMyServers");
        ServersManager.getInstance().fetchMyServers(act, columns, fCallBack);
    }

    /**
     * Needs a logged-in user and passes the debounce. It then records the ids, connects, and
     * refreshes loginCommon; the loginCommon result is only logged.
     */
    public void connectServer(String serverId, String playerId, String role_name, ConnectServersCallBack cCallBack) {
        EMALog.i("connectServer");

        // When the user is not logged in, the call returns without invoking cCallBack.
        if (!EMAUser.getInstance().isLogin()) return;

        if (onCheck("connectServer")) return;

        // The ids are stored before the connect request, so they change even if the connection
        // later fails.
        setServerId(serverId);
        setRoleId(playerId);

        ServersManager.getInstance().connectServer(act, serverId, playerId, role_name, cCallBack);
        // The loginCommon result is not used here; success and failure are only logged.
        PayMentManager.getInstance().loginCommon(act, new BaseResultCallBack() {
            @Override
            public void didSuccess(String response) {
                EMALog.i("connectServer loginCommon didSuccess");
            }

            @Override
            public void didFail(int error, String msg) {
                EMALog.w("connectServer loginCommon didFail:" + error + " , error:" + msg);
            }
        });
    }

    /**
     * Same flow as the four-argument overload, but it also reports the level to the platform,
     * stores it in lv for openSupport, and sends role details as JSON.
     */
    public void connectServer(String serverId, String playerId, String playerName, String roleJob, String roleLevel, String iconUrl, ConnectServersCallBack cCallBack) {
        EMALog.i("connectServer");

        if (!EMAUser.getInstance().isLogin()) return;

        if (onCheck("connectServer")) return;

        // The platform hears about the level only after the login and debounce checks have passed.
        if (isOpenPlatform) NeoPlatform.getInstance().levelUp(serverId, playerId, playerName, roleJob, roleLevel, iconUrl);

        setLv(roleLevel);
        setServerId(serverId);
        setRoleId(playerId);

        // getExt returns an empty string unless job, level and icon are all present.
        ServersManager.getInstance().connectServer(act, serverId, playerId, playerName, getExt(roleJob, roleLevel, iconUrl), cCallBack);
        PayMentManager.getInstance().loginCommon(act, new BaseResultCallBack() {
            @Override
            public void didSuccess(String response) {
                EMALog.i("connectServer level loginCommon didSuccess");
            }

            @Override
            public void didFail(int error, String msg) {
                EMALog.w("connectServer loginCommon didFail:" + error + " , error:" + msg);
            }
        });

    }

    /**
     * Debounced under the name "operateServerData"; the status string goes to ServersManager
     * unchanged.
     */
    public void operateServerData(String serverId, String roleId, String status) {
        EMALog.i("operateServerData");
        if (onCheck("operateServerData")) return;

        ServersManager.getInstance().operateServerData(act, serverId, roleId, status);
    }

    /**
     * Builds a JSON object with the keys job, level and img: for example "mage", "12", "a.png"
     * give those three keys with those values.
     */
    private String getExt(String roleJob, String roleLevel, String iconUrl) {
        // If any one of the three values is null or empty, the whole object is dropped and "" is
        // returned.
        if (TextUtils.isEmpty(roleJob) || TextUtils.isEmpty(roleLevel) || TextUtils.isEmpty(iconUrl))
            return "";

        // A JSON error falls through to the final return, which also gives "".
        try {
            JSONObject data = new JSONObject();
            data.put("job", roleJob);
            data.put("level", roleLevel);
            data.put("img", iconUrl);
            return data.toString();

        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        return "";
    }


    //Battery level in percent
    public int getBatteryPct() {
        EMALog.i("getBatteryPct");
        return EMAUtil.getBatteryPct(act);
    }

    public void restartApp() {
        EMALog.i("restartApp");
        EMAUtil.restartApp(act);
    }

    public String getVersion() {
        EMALog.i("getVersion");
        return SdkConfig.getInstance().getVersion();
    }

    public String getVersionNum() {
        EMALog.i("getVersionNum");
        return SdkConfig.getInstance().getVersionNum();
    }

    /**
     * This is the same status that pay checks, where "3" and "5" mean recharge is closed.
     */
    public String getStatus() {
        EMALog.i("getStatus");
        return SdkConfig.getInstance().getStatus();
    }


    public String getCdn() {
        EMALog.i("getCdn");
        return SdkConfig.getInstance().getCdn();
    }

    public String getResourceVersion() {
        return SdkConfig.getInstance().getResourceVersion();
    }

    //Operating system
    public String getSystemName() {
        return EMAUtil.getOS();
    }

    //Device name
    public String getDeviceName() {
        return EMAUtil.getDeviceName();
    }

    public String getDeviceId() {
        return EMAUtil.getDEVICE_ID(act);
    }

    public int getOpId() {
        return ResourceUtil.getOpId(act);
    }

    public String getTime() {
        return EMAUtil.getTimestamp();
    }

    //IP address
    public String getClientIp() {
        return EMAUtil.getClientIp();
    }

    public String getNoticeUrl() {
        return SdkConfig.getInstance().getNoticeUrl();
    }

    public long getMaintainTime() {
        return SdkConfig.getInstance().getMaintainTime();
    }

    /**
     * Debounced under the name "refreshGameInfo"; RefreshGameInfo receives the stored Activity.
     */
    public void refreshGameInfo(BaseCallBack baseCallBack) {
        if (onCheck("refreshGameInfo")) return;
        RefreshGameInfo.getInstance().refresh(act, baseCallBack);
    }


    /**
     * An empty or null language is ignored, so the current choice stays.
     */
    public void setLanguage(Activity activity, String language) {
        if (TextUtils.isEmpty(language)) return;
        NEOChangeLanguage.setLanguage(activity, language);
    }

    /**
     * The same stored language is used by updateResources when a context is built.
     */
    public String getLanguage(Activity activity) {
        return NEOChangeLanguage.getLanguage(activity);
    }


    public void setCheckGoogleApi(boolean checkGoolgeApi) {
        InitManager.getInstance().setOpenGoogleApi(checkGoolgeApi);
    }


    public void copyString(String s) {
        EMALog.i("copyString");
        EMAUtil.copyString(act, s);
    }

    public boolean openFBUrl(String fb) {
        EMALog.i("openFBUrl");
        return EMAUtil.openFB(act, fb);
    }

    public boolean openDiscordUrl(String discord) {
        EMALog.i("openDiscordUrl");
        return EMAUtil.showDiscord(act, discord);
    }

    /**
     * Forwards extra calls to NeoPlatform when it is enabled
     */

    public void otherFun(int type, Map<String, Object> params){
        if (isOpenPlatform) NeoPlatform.getInstance().otherFun(type, params);
    }


    /**
     * These setters are public, so the game can replace the values that connectServer records;
     * openSupport reads lv.
     */
    public void setLv(String lv) {
        this.lv = lv;
    }

    public String getLv() {
        return lv;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * Changing the flag affects only later calls; a platform that was skipped in onCreate or
     * initSDK is not initialised again afterwards.
     */
    public void setIsOpenPlatform(boolean isOpenPlatform) {
        this.isOpenPlatform = isOpenPlatform;
    }

    public boolean getIsOpenPlatform() {
        return this.isOpenPlatform;
    }

    /**
     * Null when onCreate found no platform asset, or when parsing it failed.
     */
    public JSONObject getPlatJson() {
        return platJson;
    }

    public void setPlatJson(JSONObject platJson) {
        this.platJson = platJson;
    }

    /**
     * Returns null until initSDK has stored an Activity.
     */
    public Activity getAct(){
        return this.act;
    }

}
