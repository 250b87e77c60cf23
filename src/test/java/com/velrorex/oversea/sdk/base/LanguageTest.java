/*
 * Checks three language features, each through commands the driver runs on a started game. The
 * first is a translation request that succeeds or fails and returns its custom data in both cases.
 * The second is a translation reply from a throwaway local server that carries no data and must
 * still end in the fail callback. The third is the language set with SetLang, which later dialogs
 * and screens must follow.
 */
package com.velrorex.oversea.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;

import com.ixsazo.tow.AppDriver;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/** A17 translation and A18 the SDK's language, through EmaEntry against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    /**
     * JUnit builds a new test object for each test, so each test gets its own driver, which
     * start() and stop() bracket.
     */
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
        // The quoted text holds a real newline character from the Java string, so the translation
        // has to carry a multi-line argument through unchanged; cd1 is custom data that must come
        // back with the result.
        driver.act("call GetTranslation 'Good morning,\nfriends' de cd1");
        JSONObject done = new JSONObject(driver.await("OnTranslateSuccess", 10000));
        // The local backend answers with the source text prefixed by the target language in
        // brackets, and the newline survives the round trip.
        assertEquals("[de] Good morning,\nfriends", done.getString("translation"));
        assertEquals("cd1", done.getString("custom_data"));

        // An unknown language code takes the other callback, and its custom data must still come
        // back.
        driver.act("call GetTranslation 'Good morning' xx cd2");
        JSONObject fail = new JSONObject(driver.await("OnTranslateFail", 10000));
        assertEquals("Unsupported language: xx", fail.getString("error"));
        assertEquals("cd2", fail.getString("custom_data"));
    }

    @Test
    public void aTranslationReplyWithoutItsDataFails() throws Exception {
        AtomicBoolean asked = new AtomicBoolean();
        // Port 0 lets the system pick a free port, and only the translate path is served.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sdk/translate", exchange -> {
            asked.set(true);
            // The reply reports code 0 with "ok" but carries no translation data, so the fail
            // callback must come from the missing data rather than from the status.
            byte[] reply = "{\"code\":0,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            // Points the SDK's server address at this server for the rest of the test.
            CheckUrl.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
            driver.act("call GetTranslation 'Good morning' de cd3");
            String fail = driver.await("OnTranslateFail", 10000);
            // The flag shows the failure followed this server's reply, not a connection that was
            // never made.
            assertTrue(asked.get());
            assertNotNull(fail);
            assertEquals("cd3", new JSONObject(fail).getString("custom_data"));
        } finally {
            // Setting null in finally puts the usual address back even when an assertion fails, so
            // later tests reach the normal backend again.
            CheckUrl.setServerUrl(null);
            server.stop(0);
        }
    }

    @Test
    public void screensFollowTheLanguageSet() throws Exception {
        driver.act("call SetLang fr");
        // GetLang returns the language just set, as the driver's reply to the call.
        assertEquals("fr", driver.act("call GetLang"));
        driver.act("call ExitGame");
        // The exit dialog's positive button carries the cancel label in French; tapping button1,
        // that positive button, then closes the dialog.
        assertEquals("Annuler", ((AlertDialog) driver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        driver.act("tap button1");
        driver.act("call Login");
        assertEquals("Jouer en invité", ((Button) driver.front().findViewById(ResourceUtil.getInstance(driver.front()).getViewId("login_guest"))).getText().toString());
        // Leaves the login screen so the next call starts from the game.
        driver.act("back");

        driver.act("call SetLang cn"); // simplified Chinese, named "zh" for this game
        assertEquals("zh", driver.act("call GetLang"));
        driver.act("call MailBindOpen 1");
        // The bind screen's button shows its Chinese label, so the mapped language reaches
        // resources as well.
        assertEquals("绑定邮箱", ((Button) driver.front().findViewById(ResourceUtil.getInstance(driver.front()).getViewId("bind_ok"))).getText().toString());
    }
}
