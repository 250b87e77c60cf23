package com.velrorex.oversea.sdk.base.log;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.torbenix.m1.EmaEntry;
import com.torbenix.m1.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.SdkBackend;

/** A22: the game's LogReport events and the SDK's own logs reach the stand-in (logs switched on). */
@RunWith(RobolectricTestRunner.class)
public class LogReportTest {
    SdkBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new SdkBackend(SdkBackend.PORT, "--log");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    JsonObject log(List<JsonObject> logs, String type) {
        synchronized (backend) {
            for (JsonObject log : logs) {
                if (log.get("type").getAsString().equals(type)) return log;
            }
        }
        return null;
    }

    @Test
    public void gameEventsAndTheSdksLogsAreUploaded() throws Exception {
        List<JsonObject> logs = Engine.backendState(backend, "logs");
        EmaEntry entry = Engine.start();
        Engine.guest("device-log");
        entry.LogReport("battle_end", "{\"stage\":3}");
        Engine.until(() -> log(logs, "battle_end") != null && log(logs, "EMA_SDK_GUEST_LOGIN") != null);
        assertEquals("{\"stage\":3}", log(logs, "battle_end").get("data").getAsString());
        assertEquals(log(logs, "EMA_SDK_GUEST_LOGIN").get("account"), log(logs, "battle_end").get("account"));
    }
}
