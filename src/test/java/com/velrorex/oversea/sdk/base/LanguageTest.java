package com.velrorex.oversea.sdk.base;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.Button;

import com.ixsazo.tow.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A17 translation and A18 the SDK's language, through EmaEntry against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    final AppDriver driver = new AppDriver();

    @Before
    public void start() throws Exception {
        driver.startGame("", false);
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void translationComesBackOrFails() throws Exception {
        driver.act("call GetTranslation 'Good morning,\nfriends' de cd1");
        JSONObject done = new JSONObject(driver.await("OnTranslateSuccess", 10000));
        assertEquals("[de] Good morning,\nfriends", done.getString("translation"));
        assertEquals("cd1", done.getString("custom_data"));

        driver.act("call GetTranslation 'Good morning' xx cd2");
        JSONObject fail = new JSONObject(driver.await("OnTranslateFail", 10000));
        assertEquals("Unsupported language: xx", fail.getString("error"));
        assertEquals("cd2", fail.getString("custom_data"));
    }

    @Test
    public void screensFollowTheLanguageSet() throws Exception {
        driver.act("call SetLang fr");
        assertEquals("fr", driver.act("call GetLang"));
        driver.act("call ExitGame");
        assertEquals("Annuler", ((AlertDialog) driver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        driver.act("tap button1");
        driver.act("call Login");
        assertEquals("Jouer en invité", ((Button) driver.front().findViewById(ResourceUtil.getInstance(driver.front()).getViewId("login_guest"))).getText().toString());
        driver.act("back");

        driver.act("call SetLang cn"); // simplified Chinese, named "zh" for this game
        assertEquals("zh", driver.act("call GetLang"));
        driver.act("call MailBindOpen 1");
        assertEquals("绑定邮箱", ((Button) driver.front().findViewById(ResourceUtil.getInstance(driver.front()).getViewId("bind_ok"))).getText().toString());
    }
}
