package com.velrorex.oversea.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import com.torbenix.m1.EmaEntry;
import com.torbenix.m1.Engine;
import com.velrorex.oversea.sdk.module.bindemail.EMABindEmailActivity;
import com.velrorex.oversea.sdk.module.login.newLogin.EMALoginLayoutActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.SdkBackend;

/** A17 translation and A18 the SDK's language, through EmaEntry against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    SdkBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new SdkBackend(SdkBackend.PORT);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void translationComesBackOrFails() throws Exception {
        EmaEntry entry = Engine.start();
        int mark = Engine.mark();
        entry.GetTranslation("Good morning,\nfriends", "de", "cd1");
        JSONObject done = new JSONObject(Engine.await(mark, "OnTranslateSuccess"));
        assertEquals("[de] Good morning,\nfriends", done.getString("translation"));
        assertEquals("cd1", done.getString("custom_data"));

        entry.GetTranslation("Good morning", "xx", "cd2");
        JSONObject fail = new JSONObject(Engine.await(mark, "OnTranslateFail"));
        assertEquals("Unsupported language: xx", fail.getString("error"));
        assertEquals("cd2", fail.getString("custom_data"));
    }

    @Test
    public void screensFollowTheLanguageSet() throws Exception {
        EmaEntry entry = Engine.start();
        entry.SetLang("fr");
        assertEquals("fr", entry.GetLang());
        entry.ExitGame();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Annuler", exit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        exit.dismiss();
        entry.Login();
        Engine.until(() -> shadowOf(entry).peekNextStartedActivity() != null);
        Activity login = Robolectric.buildActivity(EMALoginLayoutActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
        assertEquals("Jouer en invité", ((Button) login.findViewById(ResourceUtil.getInstance(login).getViewId("login_guest"))).getText().toString());

        entry.SetLang("cn"); // simplified Chinese, named "zh" for this game
        assertEquals("zh", entry.GetLang());
        entry.MailBindOpen(1);
        Intent screen = shadowOf(entry).getNextStartedActivity();
        Activity bind = Robolectric.buildActivity(EMABindEmailActivity.class, screen).setup().get();
        assertEquals("绑定邮箱", ((Button) bind.findViewById(ResourceUtil.getInstance(bind).getViewId("bind_ok"))).getText().toString());
    }
}
