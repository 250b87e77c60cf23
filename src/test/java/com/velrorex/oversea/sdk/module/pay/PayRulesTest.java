package com.velrorex.oversea.sdk.module.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsazo.tow.AppDriver;
import com.torbenix.m1.EmaEntry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What pay rests on: top-up open, a product the backend lists, an order for that product. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {
    final AppDriver driver = new AppDriver();

    /** A guest logged in with the backend's options; Pay waits 2 s after Login (one debounce). */
    void start(String backend) throws Exception {
        driver.startGame(backend, true);
        driver.act("wait 2000");
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void closedTopUpRefusesPayAndTheProductList() throws Exception {
        start("--status 3");
        driver.act("call Pay s1 r1 gems_60 1 0 c1");
        assertEquals(40001, new JSONObject(driver.await("OnPayFail", 10000)).getInt("code"));
        assertTrue(driver.front() instanceof EmaEntry);
        driver.act("call GetProductList");
        assertEquals(147, new JSONObject(driver.await("OnGetProductListFail", 10000)).getInt("code"));
    }

    @Test
    public void unlistedProductAndOrderForAnotherProductAreRefused() throws Exception {
        start("");
        driver.act("call Pay s1 r1 gems_999 1 0 c1");
        driver.act("tap ema_payment_layout");
        driver.act("tap ema_pay_ok");
        assertEquals(40009, new JSONObject(driver.await("OnPayFail", 10000)).getInt("code"));

        // the coin channel checks no list; the backend makes the order for gems_60, not GEMS_60
        driver.act("wait 2000");
        driver.act("call Pay s1 r1 GEMS_60 1 0 c2");
        driver.act("tap neo_payment_layout");
        driver.act("tap ema_pay_ok");
        JSONObject fail = new JSONObject(driver.await("OnPayFail", 10000));
        assertEquals(40007, fail.getInt("code"));
        assertEquals("c2", fail.getString("custom_data"));
    }
}
