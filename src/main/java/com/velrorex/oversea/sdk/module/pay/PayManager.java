/*
 * Runs in-app payments through Google Play Billing from a lazily created singleton that builds one
 * BillingClient and connects it. pay checks login and recharge status, creates a server order,
 * queries the product and launches the billing flow with the order id attached. onPurchasesUpdated
 * and the purchase queries then send each PURCHASED item through processPurchases to
 * notifyPlatform, which reports it to the server and then consumes or acknowledges it. initServer
 * must run first, because act and billingClient are set only there, and every flow shares the
 * mutable fields that follow.
 */
package com.velrorex.oversea.sdk.module.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.base.log.Collections;
import com.velrorex.oversea.sdk.base.sharePreferences.PreferencesUtils;
import com.velrorex.oversea.sdk.callback.GoodsListCallBack;
import com.velrorex.oversea.sdk.callback.PayCallBack;
import com.velrorex.oversea.sdk.callback.ProductListCallBack;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.EMAManager;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.EMAUser;
import com.velrorex.oversea.sdk.module.login.UserInfo;
import com.velrorex.oversea.sdk.platform.NeoPlatform;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付相关的管理类
 */
public class PayManager implements PurchasesUpdatedListener {
    /**
     * Singleton instance, created on the first getInstance call and kept for the life of the
     * process.
     */
    private static PayManager payManager;
    /**
     * Built once in initServer and reused afterwards; consumePurchase, acknowledgePurchase,
     * getSkuDetail and launchBillingFlow dereference it without a null check, so initServer has to
     * run before any of them.
     */
    private BillingClient billingClient;
    /**
     * Activity from the latest initServer call, used for toasts, progress dialogs, resource ids,
     * preferences and runOnUiThread; most methods read it unchecked and fail while it is still
     * null.
     */
    private Activity act;
    /**
     * Callback of the most recent pay or GoodsNotify call; each call overwrites it, so
     * asynchronous billing and notify results go to whichever caller set it last.
     */
    private PayCallBack mPayListener;
    /**
     * Notify retry counter: retry increments it before comparing with 15, success codes reset it
     * to 0, and the failure logs in notifyPlatform are saved only while it is 0.
     */
    private int retryTime = 1;
    /**
     * Delay factor read once by the next notifyPlatform run: it sleeps fristTime * 100 ms and then
     * zeroes it, so getPurchases(1) waits 100 ms and getPurchases(0) doesn't wait.
     */
    private int fristTime = 0;
    /**
     * Written by the connection listener; pay and acknowledgePurchase read it to decide whether to
     * start delayConnection again.
     */
    private boolean mIsServiceConnected = false;
    /**
     * Delay in ms before the SKU query in pay: 0 while connected, 1000 when a reconnect was just
     * started.
     */
    int time = 0;
    /**
     * Cached product list that getProductList returns directly while it is non-null and no older
     * than productTiem seconds.
     */
    List<String> skuList;
    /**
     * Loop counter shared by purchasesCheck runs; the loop continues while it is at most 15.
     */
    int num = 0;
    /**
     * Sleep factor for purchasesCheck, grown by one per pass up to 11, which makes the longest
     * pause 55 s; it is never reset.
     */
    int sleepTiem = 1;
    /**
     * Time of the last successful product fetch, in elapsedRealtime seconds; 0 until the first
     * fetch, so the first cache check depends on device uptime.
     */
    long mListTime = 0;
    /**
     * Product cache lifetime in seconds, compared with the age computed from mListTime.
     */
    public int productTiem = 300;//更新商品时间
    /**
     * Static timestamp in ms of the last call that onCheck accepted; 0 before the first call.
     */
    private static long firstTime = 0;
    //商品id  价格
    private HashMap<String, String> googleMap = new HashMap<>();

    /**
     * Returns null until initServer has built the client.
     */
    public BillingClient getBillingClient() {
        return billingClient;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private PayManager() {
    }

    /**
     * Synchronized so two threads calling at once can't both see null and create separate
     * instances.
     */
    public static synchronized PayManager getInstance() {
        if (payManager == null) {
            payManager = new PayManager();
        }
        return payManager;
    }

    /**
     * Stores the activity, builds the client if none exists with pending purchases enabled and
     * this object as purchase listener, then starts a connection. Any exception is only logged,
     * which leaves billingClient null for later callers.
     */
    public void initServer(Activity act) {
        this.act = act;
        try {
            // A second call keeps the existing client, built with the first activity, and replaces
            // only act.
            if (billingClient == null) {
                billingClient = BillingClient.newBuilder(act)
                        .enablePendingPurchases()
                        .setListener(this)
                        .build();
            }
            // Runs on every call, including when the client already exists, so repeated calls
            // start repeated connections.
            delayConnection(act);
        } catch (Exception e) {
            EMALog.e("payInit Exception" + e.getLocalizedMessage());
        }

    }

    /**
     * Starts an asynchronous connection and returns at once; readiness is visible only through
     * mIsServiceConnected, and callers that need it either wait a fixed time or go on regardless.
     */
    private void delayConnection(Activity act) {
        //Step 1: Connect to Google Play. Wait for the callback response to indicate successful connection.
        billingClient.startConnection(new BillingClientStateListener() {
            // Setup completion sets the flag that pay and acknowledgePurchase read; billingResult
            // itself is only received here, not inspected.
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The BillingClient is ready.
                mIsServiceConnected = true;
                EMALog.i("谷歌服务连线成功！onBillingSetupFinished");
            }

            // A disconnect only clears the flag; no reconnect starts here, it happens lazily the
            // next time pay or acknowledgePurchase sees false.
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                EMALog.e("谷歌服务断线了！onBillingServiceDisconnected");
                mIsServiceConnected = false;
            }
        });
    }

    /*******************************************充值 start********************************************************/
    public void pay(Map<String, String> payParams, PayCallBack payListener) {
        // Stored before the checks run so that later asynchronous billing, consume and acknowledge
        // callbacks report to this caller; the method then passes a login gate, a status gate and
        // either a platform branch or the Google branch.
        mPayListener = payListener;

        // Not being logged in fails at once with 100002, before any network request or dialog.
        if (!EMAUser.getInstance().isLogin()) {
            payListener.didFail(100002, "Not logged in!");
            ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_no_login"));
            return;
        }

        // getStatus must not return null, because equals is called on it; status "3" or "5" stops
        // the payment with 40001.
        String status = SdkConfig.getInstance().getStatus();
        EMALog.i("status:" + status);
        if (status.equals("3") || status.equals("5")) {
            //_status = 3 充值关闭、渠道关服
            EMALog.e("The recharge has been closed and cannot be recharged！");
            ToastHelper.toast(act, "The recharge has been closed and cannot be recharged！");
            payListener.didFail(40001, "Recharge is closed！");
            return;
        }

        //如果是渠道支付，直接渠道支付
        if (EMAManager.getInstance().getIsOpenPlatform() && !EMAUtil.isTransfer("pay")) {
            ThreadUtil.runInSubThread(new Runnable() {
                @Override
                public void run() {
                    //获取下单接口
                    if (!getOrderId(payParams, payListener)) {
                        return;
                    }
                    // getOrderId stored this order info through setOrderInfo just before, so it
                    // holds the order just created.
                    OrderInfo orderInfo = EMAUser.getInstance().getUserOrderInfo();
                    EMALog.i("渠道支付开始：" + orderInfo.getOrder_id());

                    NeoPlatform.getInstance().pay(payParams, orderInfo.getOrder_id(), payListener);
                }
            });
            return;
        }

        //续订/订阅类型 每次支付前查询下 google服务器上还有没有没消耗的单子
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                // getPurchases is skipped when onCheck rejects a call within 1000 ms of the
                // previous one, while getPurchasesSubs always runs.
                getPurchases(1);//非续订类型掉单,在客户端进行通知平台 (非续订单补单)
                getPurchasesSubs(1);
            }
        });

        EMALog.i("payParams:" + payParams);
        // Opened on the calling thread; the failure branches below close it before returning.
        ProgressUtil.getInstance().openProgressDialog(act);

        //获取谷歌配置文件里是否有该指定商品
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {

                // Main Google path: check the server product list, create the order, query SKU
                // details and launch the billing flow.
                try {
                    //自研服务器商品配置列表里是否存在这次要充值的道具
                    if (!checkProductId(payParams.get("product_id"))) {
                        ProgressUtil.getInstance().closeProgressDialog(act);
                        payListener.didFail(40009, "Product id is not in the list");
                        Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(40009, "Product id is not in the list"));
                        return;
                    }

                    //获取下单接口
                    if (!getOrderId(payParams, payListener)) {
                        EMALog.i("create order failed!!!");
                        payListener.didFail(40007, "create order failed");
                        Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(40001, "create order failed"));
                        ProgressUtil.getInstance().closeProgressDialog(act);
                        return;
                    }

                    // Defaults to a consumable; parseBoolean is true only for "true" in any letter
                    // case, so "false", "no" or "1" all choose the subscription type.
                    boolean is_consume = true;//是否消耗
                    if (!TextUtils.isEmpty(payParams.get("is_consume"))) {
                        is_consume = Boolean.parseBoolean(payParams.get("is_consume"));
                    }
                    EMALog.i("is_consume in:" + is_consume);

                    //去谷歌下单
                    OrderInfo orderInfo = EMAUser.getInstance().getUserOrderInfo();
                    EMALog.i("谷歌支付开始：" + orderInfo.getOrder_id());

                    try {
                        // Local list holding the single requested product id; it shadows the
                        // skuList field, which stays untouched.
                        List<String> skuList = new ArrayList<>();
                        skuList.add(payParams.get("product_id"));

                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        if (is_consume) {
                            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        } else {
                            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                        }

                        // Reset on each pay call so that one earlier reconnect doesn't delay later
                        // queries.
                        time = 0;

                        // The reconnect isn't awaited: the query is only pushed back 1000 ms, and
                        // if setup takes longer the query runs on a client that isn't connected
                        // yet.
                        if (!mIsServiceConnected) {
                            delayConnection(act);
                            time = 1000;
                        }

                        // A missing client is built and connected by initServer, and this attempt
                        // ends here without a SKU query.
                        if (billingClient == null) {
                            initServer(act);
                            return;
                        }

                        // Posted to the UI thread so that the Handler below is bound to the main
                        // looper.
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A Handler made with no argument uses the current thread's
                                // looper, which is the main thread inside runOnUiThread; the query
                                // then runs after time ms.
                                Handler handler = new Handler(); // 重连时延时1秒再查询
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // params.build() runs only when the delayed task fires,
                                        // using the builder filled in above.
                                        billingClient.querySkuDetailsAsync(params.build(),
                                                new SkuDetailsResponseListener() {
                                                    @Override
                                                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                                                     List<SkuDetails> skuDetailsList) {
                                                        // Any non-OK query result fails the payment with
                                                        // 40004 and the response code.
                                                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                            EMALog.e("onSkuDetailsResponse code = " + billingResult.getResponseCode());
                                                            payListener.didFail(40004, "onSkuDetailsResponse code = " + billingResult.getResponseCode());
                                                            return;
                                                        }

                                                        // If several entries match, the loop keeps the last
                                                        // one whose sku equals the requested product id.
                                                        if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                                            SkuDetails skuDetails = null;
                                                            for (SkuDetails details : skuDetailsList) {
                                                                EMALog.e("onSkuDetailsResponse skuDetails = " + details.toString());
                                                                if (payParams.get("product_id").equals(details.getSku())) {
                                                                    skuDetails = details;
                                                                }
                                                            }

                                                            if (skuDetails != null) {
                                                                //去google手动google下单
                                                                pay(orderInfo.getOrder_id(), skuDetails);
                                                            } else {
                                                                EMALog.e("onSkuDetailsResponse skuDetails is null.");
                                                                payListener.didFail(40004, "onSkuDetailsResponse skuDetails is null." + billingResult.getResponseCode());
                                                            }
                                                        } else {
                                                            EMALog.e("onSkuDetailsResponse skuDetailsList.isEmpty()" + billingResult.getResponseCode());
                                                            payListener.didFail(40004, "onSkuDetailsResponse skuDetailsList.isEmpty():" + billingResult.getResponseCode());
                                                        }
                                                    }
                                                });
                                    }
                                }, time);
                            }
                        });
                    } catch (Exception e) {
                        EMALog.e("onSkuDetailsResponse Exception :" + e.getLocalizedMessage());
                        payListener.didFail(40004, "onSkuDetailsResponse Exception:" + e.getLocalizedMessage());
                    }

                    // Closed as soon as the delayed query is scheduled, so the dialog is gone
                    // before the SKU query and billing flow actually run.
                    ProgressUtil.getInstance().closeProgressDialog(act);
                } catch (Exception e) {
                    // Catches exceptions from the product check, order creation or option parsing
                    // and reports 40004 with the message.
                    payListener.didFail(40004, "pay Exception:" + e.getMessage());
                    Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(40004, "pay Exception:" + e.getMessage()));

                    ProgressUtil.getInstance().closeProgressDialog(act);
                    e.printStackTrace();
                }
                // Also runs after the explicit closes above, so the dialog can be closed twice on
                // one path.
                ProgressUtil.getInstance().closeProgressDialog(act);
            }
        });
    }

    /**
     * NeoB支付
     */
    public void NeoBPay(Activity act, Map<String, String> payParams, PayCallBack payListener) {
        // Creates a server order from payParams and hands its id to
        // NeoBPayManager.deductionNeoCoin; there is no login, status or product check here. Inside
        // the runnable, act is this method's parameter, while getOrderId reads the field.
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                //获取下单接口
                if (!getOrderId(payParams, payListener)) {
                    // Reports 40007 on any false result, including product mismatch, timeout or
                    // exception inside getOrderId.
                    EMALog.i("create order failed!!!");
                    payListener.didFail(40007, "create order failed");
                    Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(40001, "create order failed"));
                    return;
                }

                // Reads the order info that getOrderId just stored through setOrderInfo.
                OrderInfo orderInfo = EMAUser.getInstance().getUserOrderInfo();
                NeoBPayManager.getInstance().deductionNeoCoin(act, orderInfo.getOrder_id(), payListener);
            }
        });
    }


    /**
     * 开始用谷歌内退发起充值
     */
    private void pay(String orderId, SkuDetails skuDetails) {
        // The account comes from the login info through InitManager's activity, while the billing
        // flow is launched on act, so both have to be set.
        UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(userInfo.getAccount())
                .setObfuscatedProfileId(orderId)
                .build();

        // Called from the main-thread Handler; the purchase result comes later through
        // onPurchasesUpdated, and only a failure to launch is reported here, with 40004.
        BillingResult billingResult = billingClient.launchBillingFlow(act, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            mPayListener.didFail(40004, "onSkuDetailsResponse BillingResponseCode!ok::" + responseCode);
        }
    }

    private int toConnection = 0;

    /**
     * 客户端主动查询，有未支付，则发请求去服务端核实
     */
    public void getPurchases(int fristTime) {
        // Debounced by onCheck: a call within 1000 ms of the last accepted one returns here
        // without updating fristTime or querying, and that includes calls from retry and
        // purchasesCheck.
        if (onCheck()) {
            return;
        }
        // Kept in the shared field for the notifyPlatform runs that these query results start.
        this.fristTime = fristTime;

        EMALog.i("getPurchases onResume!");
        // Cleared at once while the query finishes later, so getGoodsList called in between sees
        // an empty list; goodsMap isn't cleared and keeps older entries.
        goodsList.clear();
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                // With no client, nothing is queried and no callback is made.
                if (billingClient != null) {
                    EMALog.i("onResume queryPurchases onResume billingClient != null!");
                    // Queries owned INAPP purchases; the response code is only logged, and any
                    // non-empty list goes to processPurchases.
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP).build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(
                                        BillingResult billingResult,
                                        List<Purchase> purchases) {
                                    EMALog.i("onResume queryPurchases Purchase.PurchasesResult result:" + billingResult.getResponseCode());
                                    if (purchases == null) {
                                        EMALog.i("onResume queryPurchases: null purchase result");
                                    } else if (purchases.size() == 0) {
                                        EMALog.i("onResume queryPurchases:  purchase list is zreo");
                                    } else {
                                        processPurchases(purchases);
                                    }
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * Same query for SUBS, but without the onCheck debounce and without clearing goodsList; it
     * still overwrites fristTime.
     */
    public void getPurchasesSubs(int fristTime) {
        EMALog.i("###getPurchasesSubs time:" + fristTime);
        this.fristTime = fristTime;

        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                if (billingClient != null) {
                    EMALog.i("getPurchasesSubs onResume billingClient != null!");
                    // Subscription results share processPurchases, which picks the notify type
                    // from isAutoRenewing rather than from this query type.
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS).build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(
                                        BillingResult billingResult,
                                        List<Purchase> purchases) {
                                    EMALog.i("onResume getPurchasesSubs Purchase.PurchasesResult result:" + billingResult.getResponseCode());
                                    if (purchases == null) {
                                        EMALog.i("onResume getPurchasesSubs: null purchase result");
                                    } else if (purchases.size() == 0) {
                                        EMALog.i("onResume getPurchasesSubs:  purchase list is zreo");
                                    } else {
                                        processPurchases(purchases);
                                    }
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * Consumes a consumable after the server accepted it; consumeAsync lets the product be bought
     * again, and didSuccess runs whenever a listener is set, with the response code only logged.
     */
    public void consumePurchase(String pruchaseToken) {
        EMALog.i("onConsumeResponse notifyPlatform consumePurchase");
        // The token comes from the purchase JSON parsed in notifyPlatform.
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(pruchaseToken)
                .build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                EMALog.i("消耗品确认consumeAsync onConsumeResponse s:" + s);
                EMALog.i("consumeAsync onConsumeResponse code :" + billingResult.getResponseCode());
                EMALog.i("consumeAsync onConsumeResponse msg:" + billingResult.getDebugMessage());
                if (mPayListener != null) {
                    mPayListener.didSuccess();
                }
            }
        });
    }

    /**
     * Acknowledges a subscription purchase; if the flag shows a disconnect, a reconnect is started
     * but not awaited, and the acknowledge call goes ahead at once.
     */
    public void acknowledgePurchase(Purchase purchase) {
        EMALog.i("onConsumeResponse notifyPlatform acknowledgePurchase");

        if (!mIsServiceConnected) {
            delayConnection(act);
        }

        // Only a PURCHASED and not yet acknowledged purchase is acknowledged; pending or already
        // acknowledged ones cause no call and no listener callback.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(
                                    BillingResult billingResult) {
                                // didSuccess below runs on any response, the result only being
                                // logged.
                                EMALog.i("订阅确认acknowledgePurchase onConsumeResponse" + billingResult.toString());
                                EMALog.i("acknowledgePurchase onConsumeResponse code :" + billingResult.getResponseCode());
                                EMALog.i("acknowledgePurchase onConsumeResponse msg:" + billingResult.getDebugMessage());
                                if (mPayListener != null) {
                                    mPayListener.didSuccess();
                                }
                            }
                        });
            }
        }
    }

    /**
     * 补单通知平台
     */
    private synchronized void notifyPlatform(final boolean is_consume, final Purchase purchase) {
        // synchronized covers only handing off the runnable, so several notify runs can still
        // overlap and share fristTime, retryTime, goodsList and goodsMap. Each run posts the
        // purchase JSON and its Base64 signature to the notify URL; codes 0 and 128 finish the
        // purchase, and other codes or exceptions go to retry.
        EMALog.e("notifyPlatform init");
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                String productId = "";
                //fristTime 不为0时先等待一会再通知
                if (fristTime != 0) {
                    EMALog.d("retryTime:" + retryTime + " , fristTime:" + fristTime);
                    try {
                        Thread.sleep(fristTime * 100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    fristTime = 0;
                }

                EMALog.e("notifyPlatform go go go!");
                // Login info is dereferenced for the account and token; if it is missing, the
                // exception goes to the generic catch below.
                UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(act.getApplicationContext());
                try {
                    //去服务器核查是否有未通知的订单，有，则进行补发操作
                    HashMap<String, String> map = new HashMap<>();
                    // An unparseable original JSON throws before productId is set, so the catch
                    // finds productId empty and no retry follows.
                    JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                    map.put("purchase_data", purchase.getOriginalJson());
                    // Base64.DEFAULT inserts line breaks into long output and ends it with a
                    // newline, so the server receives the signature in that form.
                    map.put("data_signnture", Base64.encodeToString(purchase.getSignature().getBytes(), Base64.DEFAULT));

                    String orderId = "";
                    EMALog.i("is_consume:" + is_consume + " , jsonObject: " + jsonObject.toString());
                    //兼容处理，取不到时使用当前订单号
                    try {
                        // Read from the payload set in pay(orderId, skuDetails); purchases without
                        // it, like those sent by GoodsNotify, fall back to the most recent order
                        // created by getOrderId.
                        orderId = jsonObject.getString("obfuscatedProfileId");
                    } catch (Exception e) {
                        orderId = EMAUser.getInstance().getUserOrderInfo().getOrder_id();
                        EMALog.e("orderId is Exception:" + e.getLocalizedMessage());
                    }
                    // Set before the network request, so failures from here on retry, while
                    // earlier failures leave it empty and stop without retry.
                    productId = jsonObject.getString("productId");
                    String purchaseToken = jsonObject.getString("purchaseToken");
                    map.put("google_version", "3");
                    map.put("account", userInfo.getAccount());
                    map.put("op_id", "" + ResourceUtil.getOpId(act));
                    map.put("game_id", "" + ResourceUtil.getGameId(act));
                    map.put("product_id", productId);
                    map.put("order_id", orderId);
                    map.put("token", userInfo.getAccessToken());
                    HttpRequestor httpRequestor = new HttpRequestor();
                    String result = httpRequestor.doPost(CheckUrl.payNotifyUrl(), map);
                    EMALog.i("payNotify result: " + result);

                    // A missing code or msg field throws a JSONException, which takes the generic
                    // catch path and a retry.
                    JSONObject resultJson = new JSONObject(result);
                    int code = resultJson.getInt("code");
                    resultJson.getString("msg");
                    // On code 0 the listener gets success, the retry count resets, the product
                    // leaves goodsList and goodsMap, and the purchase is then finished with
                    // Google.
                    if (code == 0) {
                        EMALog.i("consumePurchase !!" + purchaseToken);
                        if (mPayListener != null) {
                            mPayListener.didSuccess();
                        }
                        retryTime = 0;
                        clearProduct(productId);

                        //消耗掉
                        if (!is_consume) {
                            // Subscriptions are acknowledged instead of consumed, and the order id
                            // is stored in the "pay_consume" preferences with the current time in
                            // ms.
                            acknowledgePurchase(purchase);
                            //同一订单不能进行2次判断
                            PreferencesUtils.savePreferences(act, "pay_consume", orderId, System.currentTimeMillis() + "");
                        } else {
                            // Consumables are consumed; consumePurchase calls didSuccess again
                            // from its own callback.
                            consumePurchase(purchaseToken);
                        }
                    } else {
                        // Code 128 takes the same completion steps as code 0.
                        if (code == 128) {
                            if (mPayListener != null) {
                                mPayListener.didSuccess();
                            }
                            retryTime = 0;
                            clearProduct(productId);
                            //同一订单不能进行2次判断
                            if (!is_consume) {
                                acknowledgePurchase(purchase);
                                PreferencesUtils.savePreferences(act, "pay_consume", orderId, System.currentTimeMillis() + "");
                            } else {
                                consumePurchase(purchaseToken);
                            }
                        } else {
                            // Any other code retries, but only when productId was read.
                            if (!TextUtils.isEmpty(productId)) {
                                retry(productId);
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // The timeout is logged only while retryTime is 0, meaning right after a
                    // success reset or purchasesCheck; since retryTime starts at 1, a failure
                    // before either of those isn't logged.
                    e.printStackTrace();
                    if (mPayListener != null && retryTime == 0) {
                        Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(100001, "notify api timeout:" + e.getMessage()));
                    }

                    if (!TextUtils.isEmpty(productId)) {
                        retry(productId);
                    }


                } catch (Exception e) {
                    // Covers JSON errors, a missing login, and anything else thrown; retry follows
                    // only if productId was already read.
                    EMALog.e("notifyPlatform Exception" + e.getLocalizedMessage());
                    if (mPayListener != null && retryTime == 0) {
                        Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(100001, "notify api Exception:" + e.getMessage()));
                    }

                    e.printStackTrace();
                    if (!TextUtils.isEmpty(productId)) {
                        retry(productId);
                    }
                }
            }
        });
    }

    /**
     * Runs on the notify thread and blocks it. retryTime is incremented first, then for values up
     * to 15 the thread sleeps retryTime * 30 s: from the initial 1, the waits are 60 s, 90 s, ...
     * 450 s, about 59.5 minutes in all.
     */
    private void retry(String productId) {
        EMALog.i("pay notify Will try again soon:" + retryTime);
        try {
            retryTime++;
            if (retryTime <= 15) {//最多重试15次
                Thread.sleep(retryTime * 30000);//等待时间随重试次数递增
                // Repeats both queries so that any purchase still owned is notified again through
                // processPurchases; the INAPP query is skipped if onCheck rejects it.
                getPurchases(1);
                getPurchasesSubs(1);

                // Entries in goodsMap come from purchases with no payload and are notified as
                // consumables, with fristTime zeroed so there is no extra 100 ms wait.
                if (!goodsMap.isEmpty()) {
                    fristTime = 0;
                    notifyPlatform(true, goodsMap.get(productId));
                }
                EMALog.i("EMA_GPA_NOTIFY_RETRY " + retryTime);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the request and result codes; billing results arrive through onPurchasesUpdated.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        EMALog.i("requestCode:" + requestCode + " , resultCode" + resultCode);
    }

    /**
     * Polls for purchases: it sets num, then loops while num is at most 15, each pass sleeping
     * sleepTiem * 5 s, resetting retryTime and calling getPurchases(1). From num 0 and sleepTiem 1
     * that makes 16 passes with sleeps of 5 s up to 55 s, about 605 s in total.
     */
    private void purchasesCheck(int num) {
        this.num = num;
        EMALog.i(" purchasesCheck  sleepTiem:" + sleepTiem);

        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                // The condition reads the shared field, so another call resets the counter of a
                // loop that is already running.
                while (PayManager.this.num <= 15) {
                    try {
                        Thread.sleep(sleepTiem * 5000);
                        // The cap stops growth at 11, since 10 still passes the test and adds one.
                        if (sleepTiem <= 10) {
                            sleepTiem = sleepTiem + 1;
                        }
                        PayManager.this.num = PayManager.this.num + 1;
                        retryTime = 0;
                        getPurchases(1);
                        EMALog.i("num:" + PayManager.this.num);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                EMALog.i("runInSubThread  test over! num:" + PayManager.this.num + " , sleepTiem:" + sleepTiem);
            }
        });
    }

    /**
     * Tells the server to cancel the current order and clears the stored order info only on code
     * 0; an empty timestamp or missing order info is saved to the log and stops the request. Every
     * exception is printed, and nothing reports back to a caller.
     */
    public void cancleOrder() {
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(act.getApplicationContext());
                    String timestamp = EMAUtil.getTimestamp();
                    if (TextUtils.isEmpty(timestamp)) {
                        Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(100003, "cancleOrder getTimestamp is null"));
                        return;
                    }

                    if (EMAUser.getInstance().getUserOrderInfo() == null) {
                        Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(100003, "cancleOrder getUserOrderInfo is null"));
                        return;
                    }

                    HashMap<String, String> map = new HashMap<>();
                    map.put("client_id", SdkConfig.getInstance().getClient_id());
                    map.put("account", userInfo.getAccount());
                    map.put("op_id", "" + ResourceUtil.getOpId(act));
                    map.put("game_id", "" + ResourceUtil.getGameId(act));
                    map.put("order_id", EMAUser.getInstance().getUserOrderInfo().getOrder_id());
                    map.put("token", userInfo.getAccessToken());
                    map.put("timestamp", timestamp);
                    // getSign receives the map with every other field already in it, so sign has
                    // to stay the last entry added.
                    map.put("sign", EMAUtil.getSign(map));

                    HttpRequestor httpRequestor = new HttpRequestor();
                    String result = httpRequestor.doPost(CheckUrl.cancleOrder(), map);

                    JSONObject resultJson = new JSONObject(result);
                    int code = resultJson.getInt("code");
                    if (code == 0) {
                        EMAUser.getInstance().clearOrderInfo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The billing library calls this with the result of launchBillingFlow. A successful result
     * isn't processed from this list; both purchase types are queried again with fristTime 0, so
     * processPurchases then notifies without the 100 ms wait.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        EMALog.i("onPurchasesUpdated code:"+billingResult.getResponseCode());
        try {
            EMALog.i("list解析:"+list);
        }catch (Exception e){
            EMALog.e("list解析失败,不能解析");
        }

        //处理 补单商品，存入google服务器但为没有给与道具的商品。
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK&&list!=null) {
            // If onCheck accepted a call less than 1000 ms earlier, the INAPP query is skipped and
            // only the subscription query runs.
            getPurchases(0);
            getPurchasesSubs(0);

            EmaPayView.getInstance().dismiss();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            //如果用户取消购买，则通知后台更新纪录
            if (mPayListener != null) {
                // A cancel reports 40002 and then tells the server to cancel the order created for
                // this purchase.
                mPayListener.didFail(40002, "USER_CANCELED");
            }
            cancleOrder();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {//如果用户已存在该商品，看是否有遗漏的
            // An already owned item is queried again so that an unreported earlier purchase
            // reaches notifyPlatform.
            getPurchases(0);
            getPurchasesSubs(0);

            EmaPayView.getInstance().dismiss();
        } else {
            // Handle any other error codes. 其他错误code
            EMALog.e("Handle any other error codes. 其他错误code:" + billingResult.getResponseCode());

            if (mPayListener != null) {
                mPayListener.didFail(40001, "google error:" + billingResult.getResponseCode());
            }
        }
    }

    /**
     * Maps product id to formatted price and is filled by getSkuDetail; the live map is returned,
     * so callers see later updates.
     */
    public HashMap<String, String> getGoogleMap() {
        return googleMap;
    }

    /**
     * The value is in seconds and is compared with the cache age in getProductList.
     */
    public void setProductTiem(int productTiem) {
        this.productTiem = productTiem;
    }

    //获取商品列表
    public void getProductList(ProductListCallBack productListCallBack) {
        // cacheAge is the number of seconds since the last successful fetch. It uses
        // elapsedRealtime, so wall-clock changes do not affect it. The cached skuList is returned
        // only when it is non-null and cacheAge ≤ productTiem. For example, mListTime 1000 and now
        // 1250 gives 250, which is within the default 300.
        boolean isCacheFresh = false;
        long cacheAge = SystemClock.elapsedRealtime() / 1000 - mListTime;
        if (cacheAge <= productTiem) {
            isCacheFresh = true;
        }


        EMALog.i("isGet skuList!=null:" + (skuList != null) + " , isGet:" + (SystemClock.elapsedRealtime() / 1000 - mListTime));
        // A stale or missing cache triggers a signed fetch of the server product list; the fresh
        // branch below answers synchronously on the caller's thread.
        if (skuList == null || !isCacheFresh) {
            ThreadUtil.runInSubThread(new Runnable() {
                @Override
                public void run() {

                    ArrayList<String> productIdList = new ArrayList<>();
                    // Uses getTimestamp() without a forced refresh, unlike getOrderId.
                    String timestamp = EMAUtil.getTimestamp();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("client_id", SdkConfig.getInstance().getClient_id());
                    map.put("op_id", "" + ResourceUtil.getOpId(act));
                    map.put("game_id", "" + ResourceUtil.getGameId(act));
                    map.put("timestamp", timestamp);
                    map.put("sign", EMAUtil.getSign(map));

                    try {
                        HttpRequestor httpRequestor = new HttpRequestor();
                        String result = httpRequestor.doPost(CheckUrl.getProductsUrl(), map);
                        EMALog.i("result:" + result);
                        JSONObject resultJson = new JSONObject(result);
                        int code = resultJson.getInt("code");
                        // Only code 0 refreshes mListTime and then asks either the platform or
                        // Google for details, and getSkuDetail refreshes mListTime again once
                        // Google answers.
                        if (code == 0) {
                            JSONArray jsonArray = resultJson.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                productIdList.add(jsonArray.getString(i));
                            }

                            mListTime = SystemClock.elapsedRealtime() / 1000;

                            if (EMAManager.getInstance().getIsOpenPlatform() && !EMAUtil.isTransfer("pay")) {
                                NeoPlatform.getInstance().getProductList(productIdList, productListCallBack);
                            } else {
                                getSkuDetail(productIdList, productListCallBack);
                            }
                        } else if (code == 147) {
                            // Code 147 reports recharge closed through the callback.
                            productListCallBack.didError(code, "Top up is off!");
                        } else if (code == 104) {
                            // Code 104 only forces a timestamp refresh; this branch doesn't call
                            // the callback or schedule another fetch, and neither does any
                            // unlisted code.
                            EMAUtil.getTimestamp(true);
                        }
                    } catch (SocketTimeoutException e) {
                        // A timeout reports 100001 at once and doesn't go through reGetProduct.
                        e.printStackTrace();
                        productListCallBack.didError(100001, e.getMessage());

                        Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(100001, e.getMessage()));
                    } catch (Exception e) {
                        // Errors other than a timeout go through reGetProduct. The error reaches
                        // the callback only once productRetries is 2, which means after three
                        // attempts in total.
                        if (productRetries == 2) {
                            productListCallBack.didError(40006, "Exception:" + e.getLocalizedMessage());
                            Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(40006, e.getMessage()));
                        } else {
                            reGetProduct(productListCallBack);
                        }
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // The cached list is delivered directly on the thread that called getProductList.
            EMALog.i("isGet skulist:" + skuList.toString());
            productListCallBack.didSuccess(skuList);
        }
    }

    //进行2次请求
    int productRetries = 0;

    /**
     * Schedules another getProductList 5 s later on a daemon Timer, and each call makes a new
     * Timer thread. productRetries counts across all calls and is not reset here.
     */
    private void reGetProduct(ProductListCallBack productListCallBack) {
        // productRetries counts from 0 to 2 and is never reset, so after two scheduled retries in
        // the life of the instance, every later non-timeout failure reports its error at once.
        if (productRetries >= 2) {
            return;
        }
        productRetries++;
        // Timer(true) makes a daemon thread; when it fires, getProductList runs again through
        // ThreadUtil and first checks whether the cache has become fresh.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                ThreadUtil.runInSubThread(new Runnable() {
                    @Override
                    public void run() {
                        getProductList(productListCallBack);
                    }
                });
            }
        }, 5000);  //延时5秒
    }


    //检查是否有此商品
    private boolean checkProductId(String productId) {
        // Fetches the whole server product list on each payment, with no cache; it returns true
        // only for code 0 with the id in the list, and false for other codes, exceptions or a
        // missing id.
        ArrayList<String> productIdList = new ArrayList<>();
        String timestamp = EMAUtil.getTimestamp();
        HashMap<String, String> map = new HashMap<>();
        map.put("client_id", SdkConfig.getInstance().getClient_id());
        map.put("op_id", "" + ResourceUtil.getOpId(act));
        map.put("game_id", "" + ResourceUtil.getGameId(act));
        map.put("timestamp", timestamp);
        map.put("sign", EMAUtil.getSign(map));

        try {
            HttpRequestor httpRequestor = new HttpRequestor();
            String result = httpRequestor.doPost(CheckUrl.getProductsUrl(), map);
            EMALog.i("result:" + result);
            JSONObject resultJson = new JSONObject(result);
            int code = resultJson.getInt("code");
            if (code == 0) {
                JSONArray jsonArray = resultJson.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    productIdList.add(jsonArray.getString(i));
                }
                if (productIdList.contains(productId)) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Ends the connection; if initServer never ran, the NullPointerException is caught and logged.
     * The billingClient reference and the connection flag are left as they were.
     */
    public void onDestroy() {
        try {
            billingClient.endConnection();
        } catch (Exception e) {
            EMALog.e("billingClient Exception:" + e.getLocalizedMessage());
        }
    }


    /**
     * Product ids of payload-less purchases, not counting ".pre." ids; getPurchases rebuilds it
     * and getGoodsList returns it.
     */
    List<String> goodsList = new ArrayList<>();
    /**
     * Product id to Purchase for payload-less purchases, ".pre." ones included; a later purchase
     * of the same product replaces the earlier entry.
     */
    Map<String, Purchase> goodsMap = new HashMap<>();
    /**
     * Last ".pre." product id seen by processPurchases; it is kept across queries and returned by
     * getGoodsList.
     */
    String preRegistration = "";

    /**
     * List.remove(Object) removes only the first matching id, so a duplicate stays in goodsList
     * while the map entry goes.
     */
    private void clearProduct(String productId) {
        EMALog.i("############## clearProduct:" + productId);
        goodsList.remove(productId);
        goodsMap.remove(productId);
        EMALog.i("############## clearProduct:" + productId + " , " + goodsList + " , " + goodsMap.toString());
    }

    /**
     * 防止消耗掉，进行游戏内查询
     */
    public void getGoodsList(GoodsListCallBack back) {
        // Returns goodsList and preRegistration as they are now, which can be an empty list while
        // a getPurchases query is still running.
        EMALog.i("############## getGoodsList:" + (goodsList != null));
        try {
            if (goodsList != null) {
                back.didSuccess(goodsList, preRegistration);
            } else {
                getPurchases(1);
                back.didError(40010, "No paid goods or unsuccessful pull, please try again later.");
            }
        } catch (Exception e) {
            EMALog.e("############## getGoodsList:" + e.getLocalizedMessage());
        }
    }

    /**
     * 游戏返回在查询该商品
     */
    public void GoodsNotify(Map<String, String> payParams, PayCallBack payListener) {
        mPayListener = payListener;

        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    //获取下单接口
                    boolean orderFlag = getOrderId(payParams, payListener);
                    String productId = payParams.get("product_id");

                    EMALog.e("GoodsNotify:" + orderFlag + " , " + !goodsMap.isEmpty());

                    // The check is only that goodsMap is non-empty; it doesn't check that the map
                    // holds product_id.
                    if (orderFlag && !goodsMap.isEmpty()) {
                        fristTime = 0;
                        notifyPlatform(true, goodsMap.get(productId));
                    } else {
                        // A failed order or empty map reports 40010 and asks the server to cancel
                        // the current order.
                        payListener.didFail(40010, "GoodsNotify productId or orderId error");
                        cancleOrder();
                    }
                } catch (Exception e) {
                    payListener.didFail(40010, e.getLocalizedMessage());
                    Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(40010, "GoodsNotify Error:" + e.getLocalizedMessage()));
                    EMALog.e("Exception:" + e.getLocalizedMessage());
                }

            }
        });
    }


    /**
     * Creates a server order with a forced timestamp refresh and signed parameters; on code 0 it
     * stores the returned data as the current order and returns true only when its product_id
     * equals the requested one. The finally block closes the progress dialog on every return.
     */
    private boolean getOrderId(Map<String, String> payParams, PayCallBack payListener) {
        try {
            // An empty timestamp stops before any request, closing the dialog and reporting 40001.
            String timestamp = EMAUtil.getTimestamp(true);
            if (TextUtils.isEmpty(timestamp)) {
                ProgressUtil.getInstance().closeProgressDialog(act);
                payListener.didFail(40001, "getTimestamp is null");
                Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(40001, "getTimestamp is null"));
                return false;
            }
            UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(act.getApplicationContext());

            HashMap<String, String> orderParams = new HashMap<>();
            orderParams.put("client_id", SdkConfig.getInstance().getClient_id());
            orderParams.put("account", userInfo.getAccount());
            orderParams.put("op_id", "" + ResourceUtil.getOpId(act));
            orderParams.put("game_id", "" + ResourceUtil.getGameId(act));
            orderParams.put("server_id", payParams.get("server_id"));
            orderParams.put("quantity", payParams.get("quantity"));
            orderParams.put("product_id", payParams.get("product_id"));
            orderParams.put("role_id", payParams.get("role_id"));
            orderParams.put("custom_data", payParams.get("custom_data"));
            orderParams.put("device_id", EMAUtil.getDEVICE_ID(act.getApplicationContext()));
            orderParams.put("token", userInfo.getAccessToken());
            orderParams.put("timestamp", timestamp);
            orderParams.put("integtiryToken", InitManager.getInstance().getGoogleToken());
            // Computed last over the map holding every other field, token included.
            orderParams.put("sign", EMAUtil.getSign(orderParams));
            //日志中不输出登录token
            HashMap<String, String> logParams = new HashMap<>(orderParams);
            logParams.remove("token");
            EMALog.i("params:" + logParams);
            HttpRequestor httpRequestor = new HttpRequestor();
            String result = httpRequestor.doPost(CheckUrl.createOrderUrl(), orderParams);
            EMALog.i("createOrder:" + result);
            JSONObject resultJson = new JSONObject(result);
            int code = resultJson.getInt("code");
            if (code == 0) {
                // The order info is replaced before the product comparison, so a mismatch still
                // leaves the new order stored.
                EMAUser.getInstance().setOrderInfo(resultJson.getString("data"));
                String productId = payParams.get("product_id");
                // A null product_id in payParams throws here and ends up in the 40004 catch.
                if (productId.equals(EMAUser.getInstance().getUserOrderInfo().getProduct_id())) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            ProgressUtil.getInstance().closeProgressDialog(act);
            // A timeout reports 100001; other exceptions below report 40004.
            payListener.didFail(100001, e.getMessage());

            Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(100001, "create order timeout:" + e.getMessage()));
            return false;
        } catch (Exception e) {
            payListener.didFail(40004, "create order Exception:" + e.getMessage());

            Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(40004, "create order Exception:" + e.getMessage()));
            ProgressUtil.getInstance().closeProgressDialog(act);
            e.printStackTrace();
            return false;
        } finally {
            ProgressUtil.getInstance().closeProgressDialog(act);
        }
    }
    /*******************************************充值  end********************************************************/

    // 获取skuid对应的商品价格跟参数
    public void getSkuDetail(List<String> productIdList, ProductListCallBack productListCallB) {
        // Queries Google for INAPP details of each id and turns each product into a JSON string
        // with id, type, price fields, title and description, also filling googleMap. A non-OK
        // result, an empty list or an exception falls back to
        // PayMentManager.getProductList(callback, true).
        try {
            EMALog.i("getSkuDetail productIdList:" + productIdList.toString());
            ArrayList<String> responseList = new ArrayList<>();
            //获取配置文件中的商品信息
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String id : productIdList) {
                QueryProductDetailsParams.Product.Builder builder = QueryProductDetailsParams.Product.newBuilder();
                builder.setProductId(id).setProductType(BillingClient.SkuType.INAPP);
                productList.add(builder.build());
            }
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

            // A null billingClient throws here, and the outer catch runs the fallback on the
            // calling thread instead of the UI thread.
            billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    EMALog.i("onProductDetailsResponse onSkuDetailsResponse:" + billingResult.getResponseCode());
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        EMALog.e("onProductDetailsResponse billingClient not has Product: onSkuDetailsResponse code = " + String.valueOf(billingResult.getResponseCode()));
                        if (productListCallB != null) {
                            // The fallback runs on the UI thread because this callback may arrive
                            // on another thread.
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //配置文件读取，防止商品被取消了
                                    PayMentManager.getInstance().getProductList(productListCallB, true);
                                }
                            });
                        }

                        return;
                    }

                    if (productDetailsList != null && !productDetailsList.isEmpty()) {
                        EMALog.i("onProductDetailsResponse skuDetailsList:" + productDetailsList.toString());

                        for (ProductDetails details : productDetailsList) {

                            JSONObject jsonObject = new JSONObject();

                            try {
                                // getOneTimePurchaseOfferDetails is null for a product without a
                                // one-time offer; the price put then throws, leaving the JSON with
                                // only productId and type, and no googleMap entry.
                                ProductDetails.OneTimePurchaseOfferDetails offerDetails = details.getOneTimePurchaseOfferDetails();

                                jsonObject.put("productId", details.getProductId());
                                jsonObject.put("type", details.getProductType());
                                jsonObject.put("price", offerDetails.getFormattedPrice());
                                jsonObject.put("price_amount_micros", offerDetails.getPriceAmountMicros());
                                jsonObject.put("price_currency_code", offerDetails.getPriceCurrencyCode());
                                jsonObject.put("title", details.getTitle());
                                jsonObject.put("description", details.getDescription());
                                googleMap.put(details.getProductId(), offerDetails.getFormattedPrice());

                            } catch (Exception e) {
                                EMALog.e("onProductDetailsResponse getSkuDetail Exception:" + e.getLocalizedMessage());
                            }
                            // Added even after an exception, so every returned product has an
                            // entry, possibly a partial one.
                            responseList.add(jsonObject.toString());
                        }
                    } else {
                        EMALog.e("onProductDetailsResponse onSkuDetailsResponse skuDetailsList.isEmpty()");
                        if (productListCallB != null) {
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //配置文件读取，防止商品被取消了
                                    PayMentManager.getInstance().getProductList(productListCallB, true);
                                }
                            });
                        }
                        return;
                    }

                    if (productListCallB != null) {
                        // The cache time is refreshed only when a callback is present.
                        mListTime = SystemClock.elapsedRealtime() / 1000;

                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                productListCallB.didSuccess(responseList);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            EMALog.e("getSkus Exception:" + e.getLocalizedMessage());
            if (productListCallB != null) {
                PayMentManager.getInstance().getProductList(productListCallB, true);
            }
        }
    }

    /**
     * Static debounce: it accepts and records the time on the first call or when more than 1000 ms
     * have passed since the last accepted call, and otherwise returns true without updating. Calls
     * at 0, 600, 1200 and 1900 ms are accepted, rejected, accepted and rejected.
     */
    public static boolean onCheck() {
        long currentTime = System.currentTimeMillis();
        if (firstTime == 0) {
            firstTime = currentTime;
            return false;
        } else if (firstTime != 0 && (currentTime - firstTime) > 1000) {
            firstTime = currentTime;
            return false;
        } else {
            EMALog.i(" onCheck: Do not click more than 2 seconds!");
            return true;
        }
    }

    /**
     * Handles each PURCHASED purchase: one without the order payload goes into goodsList or
     * preRegistration and goodsMap for the game to claim, an auto-renewing one goes to a
     * subscription notify, and any other goes to a consumable notify.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        for (Purchase purchase : purchasesList) {
            //未支付成功，跳过  Purchase.PurchaseState.PURCHASED
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }

            EMALog.i("+purchase.getOriginalJson():" + purchase.getOriginalJson());

            try {
                JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                List<String> productsIds = purchase.getProducts();
                EMALog.i("processPurchases ###Purchase productIds size:" + String.valueOf(productsIds.size()));
                EMALog.i("processPurchases ###Purchase productIds:" + productsIds.toString());

                String payload = "";
                try {
                    payload = jsonObject.getString("obfuscatedProfileId");
                } catch (Exception eee) {
                    eee.printStackTrace();
                }
                if (TextUtils.isEmpty(payload)) {

                    // Only the first product id is used, even when a purchase holds several.
                    EMALog.i("###payload is null" + productsIds.get(0));

                    // contains on the lowercased id makes ".PRE." match as well.
                    if (productsIds.get(0).toLowerCase().contains(".pre.")) {
                        preRegistration = productsIds.get(0);
                    } else {
                        goodsList.add(productsIds.get(0));
                    }
                    goodsMap.put(productsIds.get(0), purchase);
                    continue;
                }


                EMALog.i("###payload is:" + payload);

                // isAutoRenewing alone decides the branch, so a purchase that no longer renews
                // takes the consumable path.
                if (purchase.isAutoRenewing()) {//为订阅商品
                    long paymentDate = purchase.getPurchaseTime();
                    // 2 * 24 * 60 * 60 * 1000 is 172,800,000 ms, 48 hours, which fits in an int;
                    // older purchases are acknowledged right away, and this Purchase object still
                    // reports its queried state, so notifyPlatform below runs as well.
                    if (System.currentTimeMillis() - paymentDate > 2 * 24 * 60 * 60 * 1000) {
                        acknowledgePurchase(purchase);//确认订阅
                    }

                    if (!purchase.isAcknowledged()) {//未确认
                        notifyPlatform(false, purchase);
                    } else {
                        EMALog.i("商品已确认！");
                    }
                } else {//为消耗品
                    notifyPlatform(true, purchase);
                }

            } catch (JSONException jsone) {
                // A JSON error skips only this purchase; the loop continues with the rest.
                EMALog.e("+purchase JSONException():" + jsone.getLocalizedMessage());
            }

        }
    }
}
