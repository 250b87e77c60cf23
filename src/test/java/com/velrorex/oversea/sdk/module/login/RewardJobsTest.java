package com.velrorex.oversea.sdk.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.ixsazo.tow.R;
import com.velrorex.oversea.sdk.callback.PayCallBack;
import com.velrorex.oversea.sdk.module.pay.AppSession;
import com.velrorex.oversea.sdk.module.pay.PayManager;
import com.velrorex.oversea.sdk.module.view.EMAReCallDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** A14 Recall and its dialog, VIP level, the replies' sign; A15 gift codes and the activation code. */
@RunWith(RobolectricTestRunner.class)
public class RewardJobsTest {

    @Test
    public void recallWithItsDialogAndVipLevel() throws Exception {
        AppSession app = new AppSession("--recall", "--coins", "99");
        try {
            app.start("com.ixsazo.tow").loginAsGuest();
            // the login's own recall check finds a reward: its picture first, the login once closed
            EMAReCallDialog dialog = app.dialog(EMAReCallDialog.class);
            assertTrue(dialog.findViewById(R.id.recallView) instanceof SubsamplingScaleImageView);
            dialog.findViewById(R.id.recall_close).performClick();
            app.await("OnLoginSuccess");

            app.call("reCall", () -> app.entry.Recall("s1", "r1", 9));
            JSONObject recall = new JSONObject(app.await("RecallCb"));
            assertEquals("0", recall.getString("flag"));
            assertEquals("gems", recall.getString("goods"));

            // a role that paid (here with coins) has a VIP level
            Map<String, String> order = new HashMap<>(Map.of("server_id", "s1", "role_id", "r1", "product_id", "gems_60",
                    "quantity", "1", "custom_data", ""));
            final boolean[] paid = new boolean[1];
            PayManager.getInstance().NeoBPay(app.entry, order, new PayCallBack() {
                @Override
                public void didSuccess() {
                    paid[0] = true;
                }

                @Override
                public void didFail(int code, String msg) {
                }
            });
            for (int i = 0; i < 750 && !paid[0]; i++) app.idle();
            app.call("getVIPLevel", () -> app.entry.QueryVIPLevel("s1", "r1", 10));
            assertEquals("1", new JSONObject(app.await("QueryVIPLevelCb")).getString("msg"));
        } finally {
            app.backend.stop();
        }
    }

    @Test
    public void repliesSignedWithAnotherSecretAreRefused() throws Exception {
        AppSession app = new AppSession("--recall");
        try {
            // the login's recall check is refused too, so the login goes on without the dialog
            app.start("another.game").loginAsGuest();
            app.await("OnLoginSuccess");
            app.call("reCall", () -> app.entry.Recall("s1", "r1", 9));
            assertEquals("-1", new JSONObject(app.await("RecallCb")).getString("errcode"));
        } finally {
            app.backend.stop();
        }
    }

    @Test
    public void giftCodeGoodUsedAndUnknown() throws Exception {
        AppSession app = new AppSession();
        try {
            app.start("com.ixsazo.tow").loginAsGuest();
            app.await("OnLoginSuccess");
            app.entry.CheckGiftCode("s1", "r1", "WELCOME");
            assertEquals("{\"code\":0}", app.await("OnGiftCodeResult"));
            app.entry.CheckGiftCode("s1", "r1", "WELCOME");
            assertEquals("{\"code\":313}", app.await("OnGiftCodeResult"));
            app.entry.CheckGiftCode("s1", "r1", "NOPE");
            assertEquals("{\"code\":314}", app.await("OnGiftCodeResult"));
        } finally {
            app.backend.stop();
        }
    }

    @Test
    public void activationCodeGatesTheLogin() throws Exception {
        AppSession app = new AppSession("--activate");
        try {
            app.start("com.ixsazo.tow").loginAsGuest();
            enter(app, "WRONG1");
            // a wrong code undoes the login
            for (int i = 0; i < 750 && EMAUser.getInstance().getUserLoginInfo(app.entry) != null; i++) app.idle();
            assertNull(EMAUser.getInstance().getUserLoginInfo(app.entry));

            app.loginAsGuest();
            enter(app, "ACT1001");
            app.await("OnLoginSuccess");
        } finally {
            app.backend.stop();
        }
    }

    static void enter(AppSession app, String code) {
        AlertDialog dialog = app.dialog(AlertDialog.class);
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }
}
