/*
 * Runs the purchase flow of the SDK against its backend as a single shared instance. A purchase in
 * pay goes on a worker thread through checkProductId, then getOrderId, which creates and stores an
 * order, then the package-private pay, which posts that order and opens the returned address in a
 * browser. getProductList fetches the catalogue, caches prices in skuMap and retries failed
 * fetches on a timer, GoodsNotify re-creates an order for a product held in goodsMap and
 * goodsDataMap, and loginCommon loads payment-method flags into InitManager. initServer must run
 * before any of these, because every request reads its op and game ids from the stored activity.
 * orderFailReported is shared between getOrderId and its two callers, so its value is meaningful
 * only when read right after getOrderId returns on the same thread.
 */
package com.velrorex.oversea.sdk.module.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.base.log.Collections;
import com.velrorex.oversea.sdk.callback.BaseResultCallBack;
import com.velrorex.oversea.sdk.callback.GoodsListCallBack;
import com.velrorex.oversea.sdk.callback.PayCallBack;
import com.velrorex.oversea.sdk.callback.ProductListCallBack;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.EMAManager;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.EMAUser;
import com.velrorex.oversea.sdk.module.login.LoginManager;
import com.velrorex.oversea.sdk.module.login.UserInfo;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付管理
 */
public class PayMentManager {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PayMentManager payManager;
    /**
     * Set only by initServer; used for resource ids, toasts, the progress dialog and starting the
     * browser, so a call made before initServer dereferences null.
     */
    private Activity act;
    /**
     * Replaced by each pay and GoodsNotify call; the package-private pay reports its failures
     * here, so a later call redirects the failures of an earlier one.
     */
    private PayCallBack mPayListener;
    /**
     * Read only by the log line in retry.
     */
    private int retryTime = 1; // 每次notify 的重试次数
    /**
     * Set to 0 by GoodsNotify right before it calls notifyPlatform.
     */
    private int fristTime = 0;
    /**
     * Set by getOrderId when it has already reported its failure to the listener, so that its
     * callers report none of their own.
     */
    private boolean orderFailReported = false;

    /**
     * Maps product_id to price, filled by getProductList and returned as the same object by
     * getSkuMap; entries are added or overwritten here but never removed.
     */
    private HashMap<String, Double> skuMap = new HashMap<>();

    private PayMentManager() {
    }

    /**
     * Synchronized so that two threads racing on the first call cannot each build an instance.
     */
    public static synchronized PayMentManager getInstance() {
        if (payManager == null) {
            payManager = new PayMentManager();
        }
        return payManager;
    }

    /**
     * Must run before any other method, since all of them read the activity stored here.
     */
    public void initServer(Activity act) {
        this.act = act;
    }

    /**
     * 获取商品缓存时间
     */
    long mListTime = 0;

    /**
     * 商品缓存时间
     * 默认为5分钟
     */
    public int productTiem = 5 * 60;

    public void onDestroy() {
    }

    /**
     * 调用支付接口
     */
    public void pay(final Map<String, String> payParams, PayCallBack payListener) {
        // Stored before the login check so that the package-private pay, which has no listener
        // parameter, reports to this caller.
        mPayListener = payListener;
        // The not-logged-in failure is reported synchronously on the caller's thread, before any
        // progress dialog is opened.
        if (!EMAUser.getInstance().isLogin()) {
            payListener.didFail(100002, "Not logged in!");
            ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_no_login"));
            return;
        }
        EMALog.i("payParams:" + payParams);
        // Opened on the caller's thread; each path on the worker closes it, and several paths
        // close it more than once (getOrderId's finally, then here again).
        ProgressUtil.getInstance().openProgressDialog(act);

        // Network calls run off the caller's thread, so every listener callback after this point
        // arrives on the worker thread.
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed catalogue request and an unknown id both come back false, so both
                    // surface as 40009.
                    if (!checkProductId(payParams.get("product_id"))) {
                        ProgressUtil.getInstance().closeProgressDialog(act);
                        payListener.didFail(40009, "Product id is not in the list");
                        Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(40009, "Product id is not in the list"));
                        return;
                    }
                    // getOrderId reports its own timestamp, timeout and exception failures. For a
                    // non-zero code or a product mismatch it only returns false, and only then this
                    // else branch reports 40007.
                    if (getOrderId(payParams, payListener)) {
                        // Boolean.parseBoolean yields true only for "true" in any case, so "1" or
                        // "yes" gives false; the value is only logged here.
                        boolean consume = true;
                        if (!TextUtils.isEmpty(payParams.get("is_consume"))) {
                            consume = Boolean.parseBoolean(payParams.get("is_consume"));
                        }
                        EMALog.i("is_consume in:" + consume);
                        // getOrderId stored the order through setOrderInfo, and the
                        // package-private pay reads it back from EMAUser.
                        if (EMAUser.getInstance().getUserOrderInfo() != null) {
                            pay(payParams);
                        }
                    } else if (!orderFailReported) {
                        EMALog.i("create order failed!!!");
                        payListener.didFail(40007, "create order failed");
                        Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(40001, "create order failed"));
                    }
                    ProgressUtil.getInstance().closeProgressDialog(act);
                } catch (Exception e) {
                    payListener.didFail(40004, "pay Exception:" + e.getMessage());
                    Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(40004, "pay Exception:" + e.getMessage()));
                    ProgressUtil.getInstance().closeProgressDialog(act);
                    e.printStackTrace();
                }
                ProgressUtil.getInstance().closeProgressDialog(act);
            }
        });
    }

    /**
     * Runs on the worker thread started by the public pay, after an order has been stored; it
     * posts that order to the payment-wall endpoint, whose body is either a JSON error or an
     * address to open.
     */
    void pay(Map<String, String> payParams) {
        EMALog.i("payment to pay!!!");
        try {
            OrderInfo userOrderInfo = EMAUser.getInstance().getUserOrderInfo();

            HashMap<String, String> params = new HashMap<>();
            params.put("op_id", "" + ResourceUtil.getOpId(act));
            params.put("game_id", "" + ResourceUtil.getGameId(act));
            params.put("server_id", payParams.get("server_id"));
            // A missing stored order throws here and ends in the outer catch as 40007.
            params.put("order_id", userOrderInfo.getOrder_id());
            params.put("role_id", payParams.get("role_id"));
            EMALog.i("params:" + params);
            HttpRequestor requestor = new HttpRequestor();
            String result = requestor.doPost(CheckUrl.paymentwallUrl(), params);
            EMALog.i("payment to pay:" + result);
            try {
                // A body that is not JSON, such as a bare address, throws here and is only logged,
                // so control falls through to the browser step; a JSON body with a non-zero code
                // reports the code and stops.
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("code");
                String msg = jsonObject.getString("msg");
                if (code != 0) {
                    ToastHelper.toast(act, "code:" + code + " , msg:" + msg);
                    if (mPayListener != null) {
                        mPayListener.didFail(code, msg);
                    }
                    return;
                }
            } catch (Exception e) {
                EMALog.e("JSONObject 解析error：" + e.getLocalizedMessage());
            }
            // 服务端返回支付页面地址，用浏览器打开
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The browser is started in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(result));
            act.startActivity(intent);
            // Dismissed only after startActivity returns, so a failed launch leaves the view
            // showing.
            EmaPayView.getInstance().dismiss();
        } catch (Exception e) {
            // Also reached when no app can handle the address (ActivityNotFoundException), with
            // the same 40007 code.
            if (mPayListener != null) {
                mPayListener.didFail(40007, "payment to pay Exception:" + e.getLocalizedMessage());
            }
            Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(40004, "payment to pay Exception:" + e.getLocalizedMessage()));
            EMALog.e("payment to pay Exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * Only logs the codes; no result is handled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        EMALog.i("requestCode:" + requestCode + " , resultCode" + resultCode);
    }

    /**
     * Logs the value and returns null for any input; getGoodsList calls it and discards the
     * result.
     */
    public List<String> getPurchases(final int time) {
        EMALog.i("###getPurchases time:" + time);
        return null;
    }

    public List<String> getPurchasesSubs(final int time) {
        EMALog.i("###getPurchasesSubs time:" + time);
        return null;
    }

    /**
     * Synchronized, and only logs; GoodsNotify calls it on its success path.
     */
    private synchronized void notifyPlatform(final boolean isSuccess, final String purchases, final String subscriptonSkus) {
        EMALog.e("notifyPlatform init");
    }

    private void retry(final String goodsDetail) {
        EMALog.i("pay notify Will try again soon:" + retryTime);
    }

    /**
     * Cancels the currently stored order on a worker thread; a missing timestamp or missing stored
     * order logs 100003 and stops before any request.
     */
    private void cancleOrder() {

        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(act.getApplicationContext());
                    String timeStramp = EMAUtil.getTimestamp();
                    if (TextUtils.isEmpty(timeStramp)) {
                        Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(100003, "cancleOrder getTimestamp is null"));
                        return;
                    }
                    if (EMAUser.getInstance().getUserOrderInfo() == null) {
                        Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(100003, "cancleOrder getUserOrderInfo is null"));
                        return;
                    }
                    HashMap<String, String> params = new HashMap<>();

                    params.put("client_id", SdkConfig.getInstance().getClient_id());
                    params.put("account", userInfo.getAccount());
                    params.put("op_id", "" + ResourceUtil.getOpId(act));
                    params.put("game_id", "" + ResourceUtil.getGameId(act));
                    params.put("order_id", EMAUser.getInstance().getUserOrderInfo().getOrder_id());
                    params.put("token", userInfo.getAccessToken());
                    params.put("timestamp", timeStramp);
                    // The signature covers every entry put before it, so it must stay the last
                    // put; a parameter added after this line would be sent unsigned.
                    params.put("sign", EMAUtil.getSign(params));

                    HttpRequestor requestor = new HttpRequestor();

                    String result = requestor.doPost(CheckUrl.cancleOrder(), params);
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    // Only code 0 clears the stored order; other codes and any exception leave it
                    // in place, with only a stack trace printed.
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
     * 设置商品缓存时间
     *
     * @param productTiem 缓存时间
     */
    public void setProductTiem(int productTiem) {

        // Stored in seconds to match the 5 * 60 default, with no range check, so zero or a
        // negative value is kept as given.
        this.productTiem = productTiem;
    }

    /**
     * 获取商品列表
     *
     * @param productListCallBack
     */
    public void getProductList(final ProductListCallBack productListCallBack, final boolean needCallBack) {
        // The whole fetch runs on a worker thread; callbacks are made only when needCallBack is
        // true.
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> skus = new ArrayList<>();
                HashMap<String, String> params = new HashMap<>();
                params.put("client_id", SdkConfig.getInstance().getClient_id());
                params.put("op_id", "" + ResourceUtil.getOpId(act));
                params.put("game_id", "" + ResourceUtil.getGameId(act));
                params.put("timestamp", EMAUtil.getTimestamp());
                // Computed over client_id, op_id, game_id and timestamp, so it must follow them.
                params.put("sign", EMAUtil.getSign(params));
                try {
                    HttpRequestor requestor = new HttpRequestor();

                    String result = requestor.doPost(CheckUrl.getProducts(), params);
                    EMALog.i("result:" + result);
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    if (code == 0) {
                        JSONArray array = json.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            EMALog.i("getProductList i:" + i + " , list:" + array.getString(i));
                            // Each array element is read as a string and parsed again as its own
                            // object.
                            JSONObject object = new JSONObject(array.getString(i));
                            JSONObject value = new JSONObject();
                            try {
                                // An entry without product_id or a numeric price is skipped for
                                // skuMap but still goes on to build its entry in skus.
                                skuMap.put(object.getString("product_id"), object.getDouble("price"));
                            } catch (Exception e) {

                            }
                            try {
                                value.put("productId", object.getString("product_id"));
                                value.put("type", "inapp");
                                // For a price of 2.0 this stores "USD2.0", and the next line
                                // stores "2000000.0" as the micros string.
                                value.put("price", "USD" + object.getDouble("price"));
                                value.put("price_amount_micros", "" + (object.getDouble("price") * 1000000.00));
                                value.put("price_currency_code", "USD");
                                // 商品友好名称
                                value.put("title", "");
                                // 商品描述
                                value.put("description", "");
                            } catch (Exception e) {
                                EMALog.e("JSONObject Exception:" + e.getLocalizedMessage());
                            }
                            // If a put above threw partway, the partly filled object is still
                            // added.
                            skus.add(value.toString());
                        }
                        // Seconds since boot, set only after a successful parse, so a failed fetch
                        // keeps the previous time.
                        mListTime = SystemClock.elapsedRealtime() / 1000;
                        if (needCallBack) {
                            productListCallBack.didSuccess(skus);
                        }
                    } else if (code == 147) {
                        if (needCallBack) {
                            productListCallBack.didError(code, "Top up is off!");
                        }
                    } else if (code == 104) {
                        EMAUtil.getTimestamp(true);
                    }
                } catch (SocketTimeoutException e) {
                    EMALog.e("SocketTimeoutException:" + e.getLocalizedMessage());
                    if (needCallBack) {
                        productListCallBack.didError(100001, e.getMessage());
                    }
                    Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(100001, e.getMessage()));
                } catch (Exception e) {
                    EMALog.e("Exception:" + e.getLocalizedMessage());
                    // productRetries counts scheduled retries for the whole singleton. The first
                    // two failures each schedule a retry through reGetProduct, and the next
                    // failure reports 40006.
                    if (productRetries == 2) {
                        if (needCallBack) {
                            productListCallBack.didError(40006, "Exception:" + e.getLocalizedMessage());
                        }
                        Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(40006, e.getMessage()));
                    } else {
                        reGetProduct(productListCallBack);
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Nothing in this class resets it, so once two retries have been scheduled, every later
     * failure of any fetch reports 40006 straight away.
     */
    int productRetries = 0;

    private void reGetProduct(final ProductListCallBack productListCallBack) {
        // The guard stops a third retry even if a caller reaches here with the count already at 2.
        if (productRetries >= 2) {
            return;
        }
        productRetries++;
        // Each retry makes a new daemon Timer that fires once after 5000 ms and then hands the
        // fetch to a worker thread; the retried fetch always passes needCallBack true, even when
        // the first call passed false.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ThreadUtil.runInSubThread(new Runnable() {
                    @Override
                    public void run() {
                        getProductList(productListCallBack, true);
                    }
                });
            }
        }, 5000);

    }

    /**
     * 获取消耗品喝订阅类型商品信息
     *
     * @param productIdList skuList
     */
    public synchronized List<String> getSkuDetail(final List<String> productIdList) {

        // Synchronized on the singleton; a null list throws at the first log line and the method
        // returns null.
        try {
            EMALog.i("productIdList:" + productIdList.toString());
            String[] productList = productIdList.toArray(new String[productIdList.size()]);
            // This local map hides the skuMap field, which this method does not touch.
            Map<Integer, List<String>> skuMap = new HashMap<>();
            List<String> skuList = null;
            // 每20个商品分为一组
            for (int i = 0; i < productList.length; i++) {
                // Groups start every 20 ids and are keyed by their first index: 45 ids give keys
                // 0, 20 and 40 holding 20, 20 and 5 ids.
                if (i % 20 == 0) {
                    EMALog.d("getSkus getProductsInfo:" + i);
                    skuList = new ArrayList<>();
                    skuMap.put(i, skuList);
                }
                // skuList is set when i is 0, so it is never null when an id is added.
                skuList.add(productList[i]);
            }
            EMALog.d("getSkus skuMap:" + skuMap.toString());
            List<String> skus = new ArrayList<>();
            for (final Integer item : skuMap.keySet()) {
                final Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST",
                        (ArrayList<String>) skuMap.get(item));
                String packageName = act.getPackageName();

                EMALog.i("list:" + skus.toString());
            }
            return skus;
        } catch (Exception e) {
            EMALog.i("getSkus Exception:" + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * check productId
     *
     * @param productId productId
     * @return boolean
     */
    private boolean checkProductId(String productId) {
        // Uses getProductsUrl, whose data array holds plain id strings rather than the objects
        // read by getProductList.
        ArrayList<String> skus = new ArrayList<>();
        String times = EMAUtil.getTimestamp();
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", SdkConfig.getInstance().getClient_id());
        params.put("op_id", "" + ResourceUtil.getOpId(act));
        params.put("game_id", "" + ResourceUtil.getGameId(act));
        params.put("timestamp", times);
        params.put("sign", EMAUtil.getSign(params));
        try {
            HttpRequestor requestor = new HttpRequestor();
            String result = requestor.doPost(CheckUrl.getProductsUrl(), params);
            EMALog.i("result:" + result);
            JSONObject json = new JSONObject(result);
            int code = json.getInt("code");
            // A non-zero code, a failed request and an id not in the list all return false, so the
            // caller cannot tell them apart; data ["a", "b"] with productId "c" gives false.
            if (code == 0) {
                JSONArray array = json.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    skus.add(array.getString(i));
                }
                if (skus.contains(productId)) {
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Drops the product from all three collections; List.remove(Object) removes only the first
     * equal entry from goodsList.
     */
    private void clearProduct(String productId) {
        EMALog.i("############## clearProduct:" + productId);
        goodsList.remove(productId);
        goodsMap.remove(productId);
        goodsDataMap.remove(productId);
        EMALog.i("############## clearProduct:" + productId + " , " + goodsList + " , " + goodsMap.toString() + " , " + goodsDataMap.toString());
    }

    /**
     * Keyed by product id; read by getGoodsList and GoodsNotify and trimmed by clearProduct.
     */
    List<String> goodsList = new ArrayList<>();
    Map<String, String> goodsMap = new HashMap<>();
    Map<String, String> goodsDataMap = new HashMap<>();
    /**
     * Passed to the goods callback together with goodsList.
     */
    String preRegistration = "";

    /**
     * 获取未发货商品
     *
     * @param callback
     */
    public void getGoodsList(final GoodsListCallBack callback) {
        // The callback receives the goodsList object itself rather than a copy, so a later
        // clearProduct changes what the callback holder sees.
        EMALog.i("############## getGoodsList:" + (goodsList != null));
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int time = 1;
                    getPurchases(time);
                    if (goodsList != null) {
                        callback.didSuccess(goodsList, preRegistration);
                    } else {
                        callback.didError(40010, "No paid goods or unsuccessful pull, please try again later.");

                    }
                } catch (Exception e) {
                    // An exception is only logged; the callback gets neither success nor error.
                    EMALog.e("############## getGoodsList:" + e.getLocalizedMessage());

                }
            }
        });
    }

    /**
     * 补单
     *
     * @param goodsDetail 请求数据
     * @param back        支付回调
     */
    public void GoodsNotify(final Map<String, String> goodsDetail, final PayCallBack back) {
        // Stored so that failures from the package-private pay reach this callback.
        mPayListener = back;
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Creates and stores a new order before checking the maps, so the cancel below
                    // has an order to act on.
                    boolean checkOrder = getOrderId(goodsDetail, back);
                    String productId = goodsDetail.get("product_id");
                    EMALog.e("GoodsNotify:" + checkOrder + !TextUtils.isEmpty(goodsMap.get(productId)) + !TextUtils.isEmpty(goodsDataMap.get(productId)));
                    // All three must hold: the order was created, and both goodsMap and
                    // goodsDataMap have a non-empty entry for the product. Otherwise the caller
                    // gets 40010 and the stored order is cancelled, unless getOrderId has already
                    // reported its failure (then no order of this call was stored).
                    if (checkOrder && !TextUtils.isEmpty(goodsMap.get(productId)) && !TextUtils.isEmpty(goodsDataMap.get(productId))) {
                        fristTime = 0;
                        notifyPlatform(true, goodsDataMap.get(productId), goodsMap.get(productId));
                    } else if (!orderFailReported) {
                        back.didFail(40010, "GoodsNotify productId or orderId error");
                        // Runs on its own thread, cancelling the order stored by getOrderId above.
                        cancleOrder();

                    }
                } catch (Exception e) {
                    // Any exception here, such as a null goodsDetail, is reported as 40010.
                    back.didFail(40010, e.getLocalizedMessage());
                    Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(40010, "GoodsNotify Error:" + e.getLocalizedMessage()));
                    EMALog.e("Exception:" + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * 发送创建订单请求
     *
     * @param mPayListener 支付监听
     * @return 是否成功创建
     */
    private boolean getOrderId(Map<String, String> payParams, PayCallBack mPayListener) {
        // Cleared first so that a flag left true by an earlier call does not silence the caller's
        // report for this one.
        orderFailReported = false;
        try {
            String timeStramp = EMAUtil.getTimestamp(true);
            // An empty timestamp stops before any request and reports 40001 here.
            if (TextUtils.isEmpty(timeStramp)) {
                ProgressUtil.getInstance().closeProgressDialog(act);
                mPayListener.didFail(40001, "getTimestamp is null");
                orderFailReported = true;
                Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(40001, "getTimestamp is null"));
                return false;
            }
            // A missing login record throws when it is read below and is reported as 40004 by the
            // catch.
            UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(act.getApplicationContext());
            HashMap<String, String> params = new HashMap<>();
            params.put("client_id", SdkConfig.getInstance().getClient_id());
            params.put("account", userInfo.getAccount());
            params.put("op_id", "" + ResourceUtil.getOpId(act));
            params.put("game_id", "" + ResourceUtil.getGameId(act));
            params.put("server_id", payParams.get("server_id"));
            params.put("quantity", payParams.get("quantity"));
            params.put("product_id", payParams.get("product_id"));
            params.put("role_id", payParams.get("role_id"));
            params.put("custom_data", payParams.get("custom_data"));
            params.put("device_id", EMAUtil.getDEVICE_ID(act.getApplicationContext()));
            params.put("token", userInfo.getAccessToken());
            params.put("timestamp", timeStramp);
            params.put("integtiryToken", InitManager.getInstance().getGoogleToken());
            params.put("sign", EMAUtil.getSign(params));
            EMALog.i("params:" + params);
            HttpRequestor requestor = new HttpRequestor();

            String result = requestor.doPost(CheckUrl.createOrderUrl(), params);
            EMALog.i("createOrder:" + result);
            JSONObject json = new JSONObject(result);
            int code = json.getInt("code");
            // A non-zero code returns false without reporting; the caller reports it and
            // orderFailReported stays false.
            if (code != 0) {
                return false;
            }
            String data = json.getString("data");
            // The order is stored before the product check, so a mismatched order stays stored;
            // GoodsNotify then cancels it, while pay only reports 40007.
            EMAUser.getInstance().setOrderInfo(data);
            // A missing product_id in payParams throws here and is reported as 40004.
            if (!payParams.get("product_id").equals(EMAUser.getInstance().getUserOrderInfo().getProduct_id())) {
                return false;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            ProgressUtil.getInstance().closeProgressDialog(act);
            // A timeout is reported as 100001.
            mPayListener.didFail(100001, e.getMessage());
            orderFailReported = true;
            Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(100001, "create order timeout:" + e.getMessage()));
            return false;
        } catch (Exception e) {
            mPayListener.didFail(40004, "create order Exception:" + e.getMessage());
            orderFailReported = true;
            Collections.getInstance().saveLog(act, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(40004, "create order Exception:" + e.getMessage()));
            ProgressUtil.getInstance().closeProgressDialog(act);
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit, including success, so the dialog is closed before this method
            // returns true.
            ProgressUtil.getInstance().closeProgressDialog(act);
        }
        return true;
    }

    public void consumePurchase(final String purchaseToken) {

    }

    /**
     * 登录获取支付方式
     *
     * @param activity   activity
     * @param resultBack 回调
     */
    public void loginCommon(final Activity activity, final BaseResultCallBack resultBack) {
        // Fetches which payment methods apply to the current account and stores the flags in
        // InitManager.
        EMALog.i("loginCommon in:");
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject;
                    String timestamp = EMAUtil.getTimestamp(true);
                    // An empty timestamp returns without calling resultBack at all.
                    if (TextUtils.isEmpty(timestamp)) {
                        EMALog.d("init timeStamp is null!");
                        return;
                    }
                    // The login record is read through InitManager's activity, not the one passed
                    // in.
                    UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
                    HashMap<String, String> params = new HashMap<>();
                    params.put("game_id", "" + ResourceUtil.getGameId(activity));
                    params.put("server_id", EMAManager.getInstance().getServerId());
                    params.put("op_id", "" + ResourceUtil.getOpId(activity));
                    params.put("role_id", EMAManager.getInstance().getRoleId());
                    params.put("client_id", SdkConfig.getInstance().getClient_id());
                    params.put("account", userInfo.getAccount());
                    params.put("token", userInfo.getAccessToken());
                    params.put("timestamp", timestamp);
                    params.put("device_id", EMAUtil.getDEVICE_ID(activity));
                    params.put("sign", EMAUtil.getSign(params));
                    HttpRequestor httpRequestor = new HttpRequestor();
                    String result = httpRequestor.doPost(CheckUrl.loginCommon(), params);
                    EMALog.i("loginCommon result:" + result);
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    String msg = json.getString("msg");
                    if (code == 0) {
                        jsonObject = new JSONObject(json.getString("data"));
                        // Only the string "1" turns a flag on; a missing key throws and is
                        // reported as 100003.
                        boolean paymentwall = jsonObject.getString("paymentwall").equals("1");
                        boolean default_pay = jsonObject.getString("default_pay").equals("1");
                        String paymentwallBuff = jsonObject.getString("paymentwall_buff");
                        InitManager.getInstance().setOpenPayMent(paymentwall);
                        InitManager.getInstance().setOpengoogle(default_pay);
                        InitManager.getInstance().setPaymentWall(paymentwallBuff);
                        if (resultBack != null) {
                            resultBack.didSuccess(jsonObject.toString());
                        }
                    } else if (code == 118) {
                        EMALog.w("token code:" + code);
                        if (resultBack != null) {
                            resultBack.didFail(code, msg);
                        }
                        ToastHelper.toast(activity, ResourceUtil.getInstance(activity).getString("ema_login_Expired"));
                        LoginManager.getInstance().checkLogout(activity);
                    } else {
                        if (resultBack != null) {
                            resultBack.didFail(code, msg);
                        }
                        EMALog.w(" code:" + code + " ,msg:" + msg);
                    }
                } catch (SocketTimeoutException e) {
                    // A timeout is reported as 100001, any other exception as 100003.
                    Log.e("EMASDK", "loginCommon SocketTimeoutException:" + e.getLocalizedMessage());
                    e.printStackTrace();
                    if (resultBack != null) {
                        resultBack.didFail(100001, e.getLocalizedMessage());
                    }
                } catch (Exception e) {
                    Log.e("EMASDK", "loginCommon Exception:" + e.getLocalizedMessage());
                    e.printStackTrace();
                    if (resultBack != null) {
                        resultBack.didFail(100003, e.getLocalizedMessage());
                    }
                }
            }
        });
    }

    /**
     * Returns the live map rather than a copy, so callers see later fetches; it stays empty until
     * getProductList parses an entry.
     */
    public HashMap<String, Double> getSkuMap() {
        return skuMap;
    }
}
