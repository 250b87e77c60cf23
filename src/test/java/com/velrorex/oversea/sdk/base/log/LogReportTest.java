/*
 * Starts the game with logging on and checks that the backend's printed requests hold a game event
 * and the SDK's guest-login log, both tied to one account. Another test checks that no SDK-tagged
 * debug log appears when the backend's switch leaves it off. A last test replaces the backend with
 * a server that fails every request and checks that a log saved while a failed upload waits to
 * retry returns quickly.
 */
package com.velrorex.oversea.sdk.base.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixsazo.tow.AppDriver;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.SdkBackend;

/** A22: the game's LogReport events and the SDK's own logs reach the stand-in (logs switched on). */
@RunWith(RobolectricTestRunner.class)
public class LogReportTest {
    final AppDriver driver = new AppDriver();

    @After
    public void stop() {
        driver.stop();
    }

    /** The request that brought the log of that type to the stand-in, as it printed it; null if none. */
    String log(String type) {
        // Matches a printed POST to /sdk/log whose parameters hold this exact type. The \b keeps a
        // longer key such as "subtype" from matching, and [,}] keeps a longer type value from
        // matching. The match stays on one line because "." does not cross newlines.
        Matcher m = Pattern.compile("POST /sdk/log \\{.*\\btype=" + type + "[,}].*").matcher(driver.printed());
        // find() returns the first such line, so repeated logs of one type are represented by the
        // earliest.
        return m.find() ? m.group() : null;
    }

    @Test
    public void gameEventsAndTheSdksLogsAreUploaded() throws Exception {
        driver.startGame("--log", true);
        driver.act("call LogReport battle_end {\"stage\":3}");
        // Polls until both the game's event and the SDK's guest-login log have been printed, or 10
        // s pass.
        assertTrue(driver.until(() -> log("battle_end") != null && log("EMA_SDK_GUEST_LOGIN") != null, 10000));
        String event = log("battle_end");
        assertTrue(event, event.contains("data={\"stage\":3}"));
        // Keeps only the account value. If the line has no "account=", the whole line is left and
        // the next check fails.
        String account = event.replaceAll(".*\\baccount=(\\w+).*", "$1");
        // The SDK's own log must carry the same account as the game's event.
        assertTrue(log("EMA_SDK_GUEST_LOGIN"), log("EMA_SDK_GUEST_LOGIN").matches(".*\\baccount=" + account + "[,}].*"));
    }

    @Test
    public void theSdksDebugLogFollowsTheBackendsSwitch() throws Exception {
        driver.startGame("", false); // the stand-in's client_log "0,1,0": the debug log is off
        // Drops log lines from the start-up so that only those written during GetLang are checked.
        ShadowLog.clear();
        driver.act("call GetLang");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag + " " + item.msg, item.tag.startsWith("EMASDK:"));
        }
    }

    @Test
    public void aFailingUploadHoldsUpNoLogSavedMeanwhile() throws Exception {
        AtomicInteger uploads = new AtomicInteger();
        // Binding the backend's usual port makes this server receive all of the SDK's requests;
        // each gets 503 with length -1, meaning no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", SdkBackend.PORT), 0);
        server.createContext("/", exchange -> {
            // Only log uploads are counted, and other paths still get 503.
            if (exchange.getRequestURI().getPath().equals("/sdk/log")) uploads.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        try {
            driver.start("off");
            Activity activity = driver.front();
            Collections.getInstance().saveLog(activity, "EMA_SDK_INIT", "first");
            // The first save triggers exactly one upload, which fails.
            assertTrue(driver.until(() -> uploads.get() == 1, 5000));
            Thread.sleep(300); // the upload has failed: its retry waits 2 s
            long start = System.currentTimeMillis();
            Collections.getInstance().saveLog(activity, "EMA_SDK_INIT", "second");
            // The second save must return within a second, well under the 2 s retry wait, so it is
            // not queued behind the failed upload.
            assertTrue(System.currentTimeMillis() - start < 1000);
        } finally {
            ReflectionHelpers.setField(Collections.getInstance(), "retryTime", 60); // no more retries
            server.stop(0);
        }
    }
}
