/*
 * Drives PayMentManager and the scripted game calls, either against a local HttpServer or the
 * driver's backend options, and asserts which codes reach the pay listener or the game's OnPayFail
 * message. Tests that need custom pay replies start the game first and then call payBackend, which
 * points CheckUrl at the local server and calls initServer again. stop undoes both after each
 * test. The listener appends into fails, which failures() snapshots, so a duplicate report would
 * show up as a second list entry.
 */
package com.velrorex.oversea.sdk.module.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsazo.tow.AppDriver;
import com.sun.net.httpserver.HttpServer;
import com.torbenix.m1.EmaEntry;
import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.callback.PayCallBack;
import com.velrorex.oversea.sdk.module.login.EMAUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        // Undoes the setBaseUrl from payBackend before the driver stops; payServer stays null in
        // tests that never call payBackend, hence the null check.
        CheckUrl.setBaseUrl(null);
        if (payServer != null) payServer.stop(0);
        driver.stop();
    }

    HttpServer payServer;
    /** What the pay listener got (a failure's code, 0 for a success), and the orders cancelled. */
    final List<Integer> fails = Collections.synchronizedList(new ArrayList<>());
    final List<String> cancels = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each outcome is recorded as one code, so a test can compare the whole sequence at once; for
     * example [40004] means one failure and no success. The lists are synchronized because the
     * server handler runs on the HttpServer's own threads.
     */
    final PayCallBack listener = new PayCallBack() {
        @Override
        public void didSuccess() {
            fails.add(0);
        }

        @Override
        public void didFail(int code, String error) {
            fails.add(code);
        }
    };

    /** The pay endpoints answered by a server here: gems_60 listed, the order and the payment page as given. */
    void payBackend(String order, String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the base URL is set;
        // backlog 0 takes the system default.
        payServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Map<String, String> replies = new HashMap<>();
        replies.put("/pay/product-ids", "{\"code\":0,\"msg\":\"ok\",\"data\":[\"gems_60\"]}");
        // The order reply is whatever text the test passes, so a non-JSON body such as Service
        // Unavailable can be fed to the order step.
        replies.put("/pay/order", order);
        replies.put("/payment/paymentwall-android/", page);
        replies.put("/pay/cancel", "{\"code\":0,\"msg\":\"ok\"}");
        payServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only cancel requests are logged, with their body decoded as UTF-8, so a test can
            // assert that no cancel was sent.
            if (path.equals("/pay/cancel")) cancels.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Any path missing from the map still gets status 200, with an empty body rather than
            // a 404.
            byte[] reply = replies.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        payServer.start();
        // The base URL is built from the port the started server actually got, and initServer is
        // called only after it is set.
        CheckUrl.setBaseUrl("http://127.0.0.1:" + payServer.getAddress().getPort());
        PayMentManager.getInstance().initServer(driver.front());
    }

    /**
     * A fresh mutable map is built on each call, so changes one pay call makes to its params
     * cannot carry into the next call in the same test.
     */
    static Map<String, String> gems60() {
        Map<String, String> params = new HashMap<>();
        params.put("product_id", "gems_60");
        params.put("server_id", "s1");
        params.put("role_id", "r1");
        params.put("quantity", "1");
        params.put("custom_data", "c1");
        return params;
    }

    /** The failures reported, once the first has come and the app has run a second more. */
    List<Integer> failures() throws Exception {
        // The result of until is ignored. If nothing arrives within 10 s, the list comes back
        // empty and the assertEquals that follows fails on it. The extra second gives a duplicate
        // report time to land, so List.of(code) also proves that only one report came.
        driver.until(() -> !fails.isEmpty(), 10000);
        driver.act("wait 1000");
        // Returns a copy, so a later fails.clear() does not empty a list a test already holds.
        return new ArrayList<>(fails);
    }

    @Test
    public void anOrderThatCannotBeMadeFailsOnceAndCancelsNoEarlierOrder() throws Exception {
        start("");
        payBackend("Service Unavailable", "");
        PayMentManager.getInstance().pay(gems60(), listener);
        assertEquals(List.of(40004), failures());

        // the claim of a purchase, with an order of an earlier payment stored
        fails.clear();
        // A stored order for the same product gives GoodsNotify an earlier order it could cancel;
        // cancels staying empty shows that the failed new order led to no cancel of T100000.
        EMAUser.getInstance().setOrderInfo("{\"order_id\":\"T100000\",\"product_id\":\"gems_60\"}");
        PayMentManager.getInstance().GoodsNotify(gems60(), listener);
        assertEquals(List.of(40004), failures());
        assertEquals(List.of(), cancels);
    }

    @Test
    public void aPaymentPageRefusedIsAFailure() throws Exception {
        start("");
        // The order succeeds here but the payment page reply carries code 134, and the listener is
        // expected to receive that backend code unchanged.
        payBackend("{\"code\":0,\"msg\":\"ok\",\"data\":{\"order_id\":\"T100000\",\"product_id\":\"gems_60\"}}",
                "{\"code\":134,\"msg\":\"No such open order\"}");
        PayMentManager.getInstance().pay(gems60(), listener);
        assertEquals(List.of(134), failures());
    }

    @Test
    public void closedTopUpRefusesPayAndTheProductList() throws Exception {
        // With the --status 3 backend option, both Pay and GetProductList are expected to fail,
        // and EmaEntry must still be in front, so no pay view was opened.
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
        // gems_999 is not in the product list the backend serves; picking the web tile is expected
        // to end in 40009.
        driver.act("call Pay s1 r1 gems_999 1 0 c1");
        driver.act("tap ema_payment_layout");
        driver.act("tap ema_pay_ok");
        assertEquals(40009, new JSONObject(driver.await("OnPayFail", 10000)).getInt("code"));

        // the coin channel checks no list; the backend makes the order for gems_60, not GEMS_60
        driver.act("wait 2000");
        // GEMS_60 differs from the listed gems_60 only in case, and the failure must still carry
        // this request's custom_data c2.
        driver.act("call Pay s1 r1 GEMS_60 1 0 c2");
        driver.act("tap neo_payment_layout");
        driver.act("tap ema_pay_ok");
        JSONObject fail = new JSONObject(driver.await("OnPayFail", 10000));
        assertEquals(40007, fail.getInt("code"));
        assertEquals("c2", fail.getString("custom_data"));
    }
}
