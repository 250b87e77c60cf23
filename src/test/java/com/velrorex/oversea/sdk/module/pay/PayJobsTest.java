package com.velrorex.oversea.sdk.module.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixsazo.tow.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A12 Pay through the coin offer and the pay view's three channels; A13 product and goods lists. */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
    final AppDriver driver = new AppDriver();

    @Before
    public void start() throws Exception {
        driver.startGame("--coins 99", true);
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void payOffersCoinsThenGooglePlayTheWebAndCoins() throws Exception {
        driver.act("call GetProductList");
        driver.await("OnGetProductListSuccess", 10000);

        // 99 coins pay for gems_60: the coin offer first; its other button leads to the pay view
        driver.act("wait 2000"); // Login and Pay share one 2 s debounce
        driver.act("call Pay s1 r1 gems_60 1 0 c1");
        driver.act("tap left_button");
        Activity view = driver.front();
        assertTrue(view instanceof EmaPayActivity);
        // Google Play: no Play service under the host, billing unavailable
        driver.act("tap ema_google_layout");
        driver.act("tap ema_pay_ok");
        assertEquals(40004, new JSONObject(driver.await("OnPayFail", 10000)).getInt("code"));
        // the web payment opens the page of the order that the backend answers
        driver.act("wait 1000"); // the pay button takes one tap a second
        driver.act("tap ema_payment_layout");
        driver.act("tap ema_pay_ok");
        assertTrue(driver.until(() -> driver.outside != null, 10000));
        String page = driver.outside.getDataString();
        assertTrue(page, page.startsWith("http://127.0.0.1:18080/payment/page?order_id=T"));
        assertTrue(view.isFinishing());

        driver.act("wait 2000");
        driver.act("call Pay s1 r1 gems_60 1 0 c2");
        driver.act("tap right_button");
        assertEquals("{\"custom_data\":\"c2\"}", driver.await("OnPaySuccess", 10000));
    }

    @Test
    public void theTileShownOnReopeningIsTheChannelPaid() throws Exception {
        driver.act("call GetProductList");
        driver.await("OnGetProductListSuccess", 10000);
        // the web tile picked, then the view closed unpaid: it opens again on the coin tile
        driver.act("wait 2000");
        driver.act("call Pay s1 r1 gems_60 1 0 c1");
        driver.act("tap left_button");
        driver.act("tap ema_payment_layout");
        driver.act("tap close_pay");
        driver.act("wait 2000");
        driver.act("call Pay s1 r1 gems_60 1 0 c2");
        driver.act("tap left_button");
        driver.act("tap ema_pay_ok");
        assertEquals("{\"custom_data\":\"c2\"}", driver.await("OnPaySuccess", 10000));
        assertEquals(null, driver.outside);
    }

    @Test
    public void productListGoodsListAndGoodsReward() throws Exception {
        driver.act("call GetProductList");
        String list = new JSONObject(driver.await("OnGetProductListSuccess", 10000)).getString("list");
        assertTrue(list, list.contains("\"productId\":\"gems_60\"") && list.contains("\"price\":\"USD4.99\""));

        driver.act("call QueryGoodsList 7");
        JSONObject goods = new JSONObject(driver.await("QueryGoodsListCb", 10000));
        assertEquals(0, goods.getInt("errcode"));
        assertEquals(0, goods.getJSONArray("goodsList").length());

        // Google Play holds no purchase to claim here: the order made for it is refused and cancelled
        driver.act("call FetchGoodsReward s1 r1 gems_60 1 c3 8");
        JSONObject reward = new JSONObject(driver.await("FetchGoodsRewardCb", 10000));
        assertEquals(8, reward.getInt("session"));
        assertEquals(40010, reward.getInt("errcode"));
    }
}
