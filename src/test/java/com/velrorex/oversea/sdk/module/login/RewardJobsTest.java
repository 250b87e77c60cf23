package com.velrorex.oversea.sdk.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.ixsazo.tow.AppDriver;
import com.ixsazo.tow.R;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.view.EMAReCallDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A14 Recall and its dialog, VIP level, the replies' sign; A15 gift codes and the activation code. */
@RunWith(RobolectricTestRunner.class)
public class RewardJobsTest {
    final AppDriver driver = new AppDriver();

    /** The backend with the options, Initialize with the game's secret, then a guest login on the login screen. */
    void start(String backend, String secret) throws Exception {
        driver.start(backend);
        driver.act("call Initialize go " + secret + " 0 1");
        driver.await("OnInitSuccess", 10000);
        driver.act("call Login");
        driver.act("tap login_guest");
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void recallWithItsDialogAndVipLevel() throws Exception {
        start("--recall --coins 99", "com.ixsazo.tow");
        // the login's own recall check finds a reward: its picture first, the login once closed
        assertTrue(driver.until(() -> driver.dialog() instanceof EMAReCallDialog, 10000));
        assertTrue(driver.dialog().findViewById(R.id.recallView) instanceof SubsamplingScaleImageView);
        driver.act("tap recall_close");
        driver.await("OnLoginSuccess", 10000);

        driver.act("call Recall s1 r1 9");
        JSONObject recall = new JSONObject(driver.await("RecallCb", 10000));
        assertEquals("0", recall.getString("flag"));
        assertEquals("gems", recall.getString("goods"));

        // a role that paid (here with coins, on the pay view) has a VIP level
        driver.act("wait 2000");
        driver.act("call Pay s1 r1 gems_60 1 0 vip");
        driver.act("tap neo_payment_layout");
        driver.act("tap ema_pay_ok");
        driver.await("OnPaySuccess", 10000);
        driver.act("call QueryVIPLevel s1 r1 10");
        assertEquals("1", new JSONObject(driver.await("QueryVIPLevelCb", 10000)).getString("msg"));
    }

    @Test
    public void repliesSignedWithAnotherSecretAreRefused() throws Exception {
        // the login's recall check is refused too, so the login goes on without the dialog
        start("--recall", "another.game");
        driver.await("OnLoginSuccess", 10000);
        driver.act("call Recall s1 r1 9");
        assertEquals("-1", new JSONObject(driver.await("RecallCb", 10000)).getString("errcode"));
    }

    @Test
    public void vipLevelAfterAReplyWithAnotherSignIsTheRealOne() throws Exception {
        start("--coins 99", "com.ixsazo.tow");
        driver.await("OnLoginSuccess", 10000);
        driver.act("wait 2000");
        driver.act("call Pay s1 r1 gems_60 1 0 vip");
        driver.act("tap neo_payment_layout");
        driver.act("tap ema_pay_ok");
        driver.await("OnPaySuccess", 10000);
        // the replies to one request (and its retry) don't match the SDK's sign: level 0 twice
        SdkConfig.getInstance().setSecret("another.game");
        driver.act("call QueryVIPLevel s1 r1 10");
        assertEquals("0", new JSONObject(driver.await("QueryVIPLevelCb", 10000)).getString("msg"));
        assertEquals("0", new JSONObject(driver.await("QueryVIPLevelCb", 10000)).getString("msg"));
        SdkConfig.getInstance().setSecret("com.ixsazo.tow");
        driver.act("wait 2000");
        driver.act("call QueryVIPLevel s1 r1 11");
        assertEquals("1", new JSONObject(driver.await("QueryVIPLevelCb", 10000)).getString("msg"));
    }

    @Test
    public void giftCodeGoodUsedAndUnknown() throws Exception {
        start("", "com.ixsazo.tow");
        driver.await("OnLoginSuccess", 10000);
        driver.act("call CheckGiftCode s1 r1 WELCOME");
        assertEquals("{\"code\":0}", driver.await("OnGiftCodeResult", 10000));
        driver.act("call CheckGiftCode s1 r1 WELCOME");
        assertEquals("{\"code\":313}", driver.await("OnGiftCodeResult", 10000));
        driver.act("call CheckGiftCode s1 r1 NOPE");
        assertEquals("{\"code\":314}", driver.await("OnGiftCodeResult", 10000));
    }

    @Test
    public void activationCodeGatesTheLogin() throws Exception {
        start("--activate", "com.ixsazo.tow");
        driver.act("type android:custom WRONG1");
        driver.act("tap button2");
        // a wrong code undoes the login
        assertTrue(driver.until(() -> EMAUser.getInstance().getUserLoginInfo(driver.front()) == null, 10000));

        driver.act("wait 2000"); // one Login in 2 s
        driver.act("call Login");
        driver.act("tap login_guest");
        driver.act("type android:custom ACT1001");
        driver.act("tap button2");
        driver.await("OnLoginSuccess", 10000);
    }
}
