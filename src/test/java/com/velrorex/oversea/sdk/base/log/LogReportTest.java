package com.velrorex.oversea.sdk.base.log;

import static org.junit.Assert.assertTrue;

import com.ixsazo.tow.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        Matcher m = Pattern.compile("POST /sdk/log \\{.*\\btype=" + type + "[,}].*").matcher(driver.printed());
        return m.find() ? m.group() : null;
    }

    @Test
    public void gameEventsAndTheSdksLogsAreUploaded() throws Exception {
        driver.startGame("--log", true);
        driver.act("call LogReport battle_end {\"stage\":3}");
        assertTrue(driver.until(() -> log("battle_end") != null && log("EMA_SDK_GUEST_LOGIN") != null, 10000));
        String event = log("battle_end");
        assertTrue(event, event.contains("data={\"stage\":3}"));
        String account = event.replaceAll(".*\\baccount=(\\w+).*", "$1");
        assertTrue(log("EMA_SDK_GUEST_LOGIN"), log("EMA_SDK_GUEST_LOGIN").matches(".*\\baccount=" + account + "[,}].*"));
    }
}
