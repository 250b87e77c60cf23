package com.torbenix.m1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ixsazo.tow.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A3: Initialize through the engine activity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmaEntryInitTest {
    final AppDriver driver = new AppDriver();

    void start(String backend) throws Exception {
        driver.start(backend);
        driver.act("call Initialize goName com.ixsazo.tow 0 1");
    }

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void initReportsTheBackendsValues() throws Exception {
        start("");
        String init = driver.await("OnInitSuccess", 10000);
        assertTrue(init, init.contains("\"cdn\":\"http:\\/\\/127.0.0.1:18080\\/cdn\\/\""));
        assertTrue(driver.await("OnInitMore", 5000).contains("\"clientIp\":\"127.0.0.1\""));
        EmaEntry entry = (EmaEntry) driver.front();
        assertEquals("1.1", entry.getVersion());
        assertEquals("1", entry.getStatus());
        driver.act("call RequestTime mine");
        assertTrue(driver.await("OnRequestTime", 5000).contains("\"custom_data\":\"mine\""));
    }

    @Test
    public void anOptionalUpdateCanBePutOff() throws Exception {
        start("--latest 3");
        assertNull(driver.await("OnInitSuccess", 3000));
        driver.act("tap button3");
        assertNotNull(driver.await("OnInitSuccess", 10000));
    }

    @Test
    public void aForcedUpdateOffersNoWayOn() throws Exception {
        start("--latest 3 --min 2");
        assertNull(driver.await("OnInitSuccess", 3000));
        assertNotEquals(View.VISIBLE, driver.dialog().findViewById(android.R.id.button3).getVisibility());
    }

    @Test
    public void theNoticeHoldsInitUntilItIsClosed() throws Exception {
        start("--notice");
        assertNull(driver.await("OnInitSuccess", 3000));
        driver.act("tap neo_close");
        assertNotNull(driver.await("OnInitSuccess", 5000));
    }

    @Test
    public void withoutTheBackendTheRetryDialogShows() throws Exception {
        start("off");
        assertNull(driver.await("OnInitSuccess", 3000));
        TextView title = driver.dialog().findViewById(driver.front().getResources().getIdentifier("tiltle", "id", "com.ixsazo.tow"));
        assertEquals("Start-up failed", title.getText().toString());
    }
}
