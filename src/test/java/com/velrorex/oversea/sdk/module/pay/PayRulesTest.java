package com.velrorex.oversea.sdk.module.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixsazo.tow.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** What pay rests on: top-up open, a product the backend lists, an order for that product. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {

    @Test
    public void closedTopUpRefusesPayAndTheProductList() throws Exception {
        AppSession app = new AppSession("--status", "3");
        try {
            app.start("com.ixsazo.tow").loginAsGuest();
            app.await("OnLoginSuccess");
            app.call(AppSession.GLOBAL, () -> app.entry.Pay("s1", "r1", "gems_60", "1", 0, "c1"));
            assertEquals(40001, new JSONObject(app.await("OnPayFail")).getInt("code"));
            assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            app.call("getProductList", () -> app.entry.GetProductList());
            assertEquals(147, new JSONObject(app.await("OnGetProductListFail")).getInt("code"));
        } finally {
            app.backend.stop();
        }
    }

    @Test
    public void unlistedProductAndOrderForAnotherProductAreRefused() throws Exception {
        AppSession app = new AppSession();
        try {
            app.start("com.ixsazo.tow").loginAsGuest();
            app.await("OnLoginSuccess");
            app.call(AppSession.GLOBAL, () -> app.entry.Pay("s1", "r1", "gems_999", "1", 0, "c1"));
            EmaPayActivity view = app.open(EmaPayActivity.class);
            view.findViewById(R.id.ema_payment_layout).performClick();
            app.call("ema_pay_ok", () -> view.findViewById(R.id.ema_pay_ok).performClick());
            assertEquals(40009, new JSONObject(app.await("OnPayFail")).getInt("code"));

            // the coin channel checks no list; the backend makes the order for gems_60, not GEMS_60
            app.call(AppSession.GLOBAL, () -> app.entry.Pay("s1", "r1", "GEMS_60", "1", 0, "c2"));
            EmaPayActivity view2 = app.open(EmaPayActivity.class);
            view2.findViewById(R.id.neo_payment_layout).performClick();
            app.call("ema_pay_ok", () -> view2.findViewById(R.id.ema_pay_ok).performClick());
            JSONObject fail = new JSONObject(app.await("OnPayFail"));
            assertEquals(40007, fail.getInt("code"));
            assertEquals("c2", fail.getString("custom_data"));
        } finally {
            app.backend.stop();
        }
    }
}
