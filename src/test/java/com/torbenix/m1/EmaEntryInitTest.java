/*
 * Runs the engine activity end to end through an AppDriver, starting it with the option string
 * each test gives and then sending the Initialize call. Each test then waits for named callbacks,
 * whose payloads come back as strings, or reads the front activity and the dialog it shows. The
 * cases cover the values reported after init, a failing refresh, platform defaults, a web link no
 * app opens, the update and notice dialogs that hold init back, and the retry dialog when the
 * backend is off. The driver is stopped after every test.
 */
package com.torbenix.m1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ixsazo.tow.AppDriver;
import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.callback.BaseCallBack;
import com.velrorex.oversea.sdk.callback.BaseResultCallBack;
import com.velrorex.oversea.sdk.module.EMAManager;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.view.NeoWebViewDialog;
import com.velrorex.oversea.sdk.platform.NeoPlatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A3: Initialize through the engine activity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmaEntryInitTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own driver.
     */
    final AppDriver driver = new AppDriver();

    /**
     * Every test that needs an initialized activity goes through here, so the awaits that follow
     * can see the callbacks the Initialize call produces.
     */
    void start(String backend) throws Exception {
        driver.start(backend);
        driver.act("call Initialize goName com.ixsazo.tow 0 1");
    }

    /**
     * Runs after every test, failed ones included, so the driver a test started is stopped before
     * the next test begins.
     */
    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void initReportsTheBackendsValues() throws Exception {
        start("");
        // await returns the callback's payload, or null if none arrives in time, as the update and
        // notice tests rely on.
        String init = driver.await("OnInitSuccess", 10000);
        // The slashes are escaped because the payload is JSON text and the encoder writes "/" as
        // "\/".
        assertTrue(init, init.contains("\"cdn\":\"http:\\/\\/127.0.0.1:18080\\/cdn\\/\""));
        assertTrue(driver.await("OnInitMore", 5000).contains("\"clientIp\":\"127.0.0.1\""));
        // front() is cast to EmaEntry here, so the activity in front after init must be of that
        // type.
        EmaEntry entry = (EmaEntry) driver.front();
        assertEquals("1.1", entry.getVersion());
        assertEquals("1", entry.getStatus());
        // The "mine" argument must come back unchanged as custom_data in the answer.
        driver.act("call RequestTime mine");
        assertTrue(driver.await("OnRequestTime", 5000).contains("\"custom_data\":\"mine\""));
        // a permission request cut short: the system answers with no results
        entry.onRequestPermissionsResult(20003, new String[0], new int[0]);
    }

    @Test
    public void aRefreshOutOfReachOfTheBackendFails() throws Exception {
        start("");
        driver.await("OnInitSuccess", 10000);
        driver.act("wait 2000"); // one SDK call in 2 s
        // A one-element array lets the anonymous callback store a result that the test thread then
        // polls.
        final String[] fail = new String[1];
        // Points requests at port 1 on loopback so the refresh cannot reach the backend. The
        // finally block puts the default back even when the wait times out.
        CheckUrl.setServerUrl("http://127.0.0.1:1");
        try {
            EMAManager.getInstance().refreshGameInfo(new BaseCallBack() {
                @Override
                public void didSuccess() {
                    fail[0] = "success";
                }

                @Override
                public void didFail(int code, String msg) {
                    fail[0] = "" + code;
                }
            });
            // Polls until either callback has stored a value, for up to 10 s.
            driver.until(() -> fail[0] != null, 10000);
        } finally {
            CheckUrl.setServerUrl(null);
        }
        assertEquals("100003", fail[0]);
        // The failed refresh leaves the status at "1", the value it had after init.
        assertEquals("1", ((EmaEntry) driver.front()).getStatus());
    }

    @Test
    public void withoutAPlatformItsQueriesAnswerTheDefault() {
        NeoPlatform platform = NeoPlatform.getInstance(); // none configured: its init fails
        // All seven queries must answer true when no platform is set up.
        assertTrue(platform.hasUpgrade() && platform.hasBindEmail() && platform.hasUserRating() && platform.hasSupport()
                && platform.hasUserCenter() && platform.hasShare() && platform.hasNeoCoins());
    }

    @Test
    public void aLinkThatNoAppOpensLeavesTheWebPage() throws Exception {
        start("");
        driver.await("OnInitSuccess", 10000);
        // With checkActivities(true), Robolectric makes startActivity throw
        // ActivityNotFoundException when no activity resolves the intent, which is what a link
        // with no handler needs.
        Shadows.shadowOf(driver.front().getApplication()).checkActivities(true);
        // The callbacks are empty because the test only checks which dialog is in front.
        InitManager.getInstance().showNeoWebView(driver.front(), new BaseResultCallBack() {
            @Override
            public void didSuccess(String response) {
            }

            @Override
            public void didFail(int errorCode, String msg) {
            }
        }, "http://127.0.0.1:18080/web/notice");
        // Gives the dialog time to appear before it is checked.
        driver.act("wait 500");
        assertTrue(driver.dialog() instanceof NeoWebViewDialog);
        driver.act("link mailto:help@example.com"); // no mail app here
        // The failed launch must leave the web dialog in front rather than closing it.
        assertTrue(driver.dialog() instanceof NeoWebViewDialog);
    }

    @Test
    public void anOptionalUpdateCanBePutOff() throws Exception {
        start("--latest 3");
        // No success within 3 s means the update dialog is holding init back.
        assertNull(driver.await("OnInitSuccess", 3000));
        // button3 is the AlertDialog's neutral button, and tapping it lets init go on.
        driver.act("tap button3");
        assertNotNull(driver.await("OnInitSuccess", 10000));
    }

    @Test
    public void aForcedUpdateOffersNoWayOn() throws Exception {
        start("--latest 3 --min 2");
        assertNull(driver.await("OnInitSuccess", 3000));
        // In the forced case that neutral button exists but is not shown.
        assertNotEquals(View.VISIBLE, driver.dialog().findViewById(android.R.id.button3).getVisibility());
    }

    @Test
    public void theNoticeHoldsInitUntilItIsClosed() throws Exception {
        start("--notice");
        assertNull(driver.await("OnInitSuccess", 3000));
        // Closing the notice releases the init that it held back.
        driver.act("tap neo_close");
        assertNotNull(driver.await("OnInitSuccess", 5000));
    }

    @Test
    public void withoutTheBackendTheRetryDialogShows() throws Exception {
        start("off");
        assertNull(driver.await("OnInitSuccess", 3000));
        // The title's id is looked up by its resource name in the app package at run time, so the
        // name must match the layout exactly as spelled.
        TextView title = driver.dialog().findViewById(driver.front().getResources().getIdentifier("tiltle", "id", "com.ixsazo.tow"));
        assertEquals("Start-up failed", title.getText().toString());
    }
}
