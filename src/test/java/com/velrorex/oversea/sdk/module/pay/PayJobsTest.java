package com.velrorex.oversea.sdk.module.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixsazo.tow.R;
import com.velrorex.oversea.sdk.module.view.EMADialog2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A12 Pay through the coin offer and the pay view's three channels; A13 product and goods lists. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
    AppSession app;

    @Before
    public void start() throws Exception {
        app = new AppSession("--coins", "99");
        app.start("com.ixsazo.tow").loginAsGuest();
        app.await("OnLoginSuccess");
    }

    @After
    public void stop() {
        app.backend.stop();
    }

    @Test
    public void payOffersCoinsThenGooglePlayTheWebAndCoins() throws Exception {
        app.call("getProductList", () -> app.entry.GetProductList());
        app.await("OnGetProductListSuccess");

        // 99 coins pay for gems_60: the coin offer first; its other button leads to the pay view
        app.call(AppSession.GLOBAL, () -> app.entry.Pay("s1", "r1", "gems_60", "1", 0, "c1"));
        app.dialog(EMADialog2.class).btn_cancel.performClick();
        EmaPayActivity view = app.open(EmaPayActivity.class);
        // Google Play: no Play service under the host, billing unavailable
        view.findViewById(R.id.ema_google_layout).performClick();
        app.call("ema_pay_ok", () -> view.findViewById(R.id.ema_pay_ok).performClick());
        assertEquals(40004, new JSONObject(app.await("OnPayFail")).getInt("code"));
        // the web payment opens the page of the order that the backend answers
        view.findViewById(R.id.ema_payment_layout).performClick();
        app.call("ema_pay_ok", () -> view.findViewById(R.id.ema_pay_ok).performClick());
        Intent page = app.started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertTrue(page.getDataString(), page.getDataString().startsWith("http://127.0.0.1:18080/payment/page?order_id=T"));
        assertTrue(view.isFinishing());

        app.call(AppSession.GLOBAL, () -> app.entry.Pay("s1", "r1", "gems_60", "1", 0, "c2"));
        app.dialog(EMADialog2.class).btn_ok.performClick();
        assertEquals("{\"custom_data\":\"c2\"}", app.await("OnPaySuccess"));
    }

    @Test
    public void productListGoodsListAndGoodsReward() throws Exception {
        app.call("getProductList", () -> app.entry.GetProductList());
        String list = new JSONObject(app.await("OnGetProductListSuccess")).getString("list");
        assertTrue(list, list.contains("\"productId\":\"gems_60\"") && list.contains("\"price\":\"USD4.99\""));

        app.entry.QueryGoodsList(7);
        JSONObject goods = new JSONObject(app.await("QueryGoodsListCb"));
        assertEquals(0, goods.getInt("errcode"));
        assertEquals(0, goods.getJSONArray("goodsList").length());

        // Google Play holds no purchase to claim here: the order made for it is refused and cancelled
        app.call("GoodsNotify", () -> app.entry.FetchGoodsReward("s1", "r1", "gems_60", "1", "c3", 8));
        JSONObject reward = new JSONObject(app.await("FetchGoodsRewardCb"));
        assertEquals(8, reward.getInt("session"));
        assertEquals(40010, reward.getInt("errcode"));
    }
}
