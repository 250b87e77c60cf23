/*
 * Runs the server-list calls through the scripted game driver and checks the messages sent back,
 * plus the shared debounce in EMAManager.onCheck. The first test chains its steps: the role sent
 * with ConnectServerFull has to appear in FetchMyServers before FetchServersNew is asked for
 * server roles.
 */
package com.velrorex.oversea.sdk.module.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsazo.tow.AppDriver;
import com.velrorex.oversea.sdk.module.EMAManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A16: the server lists and a role made on a server, through EmaEntry against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerListsTest {
    final AppDriver driver = new AppDriver();

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void listsServersAndTheRoleConnected() throws Exception {
        driver.startGame("", true);

        // Empty arguments are written as ''; custom_data cd1 is echoed back so the reply can be
        // matched to its call.
        driver.act("call FetchServers '' '' '' '' '' cd1");
        JSONObject all = new JSONObject(driver.await("OnFetchServersSuccess", 10000));
        assertEquals("cd1", all.getString("custom_data"));
        assertEquals(3, all.getJSONObject("data").getJSONArray("list").length());

        driver.act("call FetchNewServers server_id|server_name cd2");
        JSONArray fresh = new JSONObject(driver.await("OnFetchNewServersSuccess", 10000)).getJSONArray("servers");
        // Only the columns asked for (server_id|server_name) come back, so the single new server
        // serialises to exactly this string.
        assertEquals("[{\"server_id\":\"3\",\"server_name\":\"Server 3\"}]", fresh.toString());

        driver.act("call ConnectServerFull 2 r7 Ann mage 12 http://img/7.png");
        JSONArray mine = new JSONArray();
        // Polls at most 50 times, and each poll waits up to 10 s for its reply, because the
        // connect is not yet visible when the call returns.
        for (int i = 0; i < 50 && mine.length() == 0; i++) { // until the connect has reached the stand-in
            driver.act("call FetchMyServers server_id|server_name cd3");
            mine = new JSONObject(driver.await("OnFetchMyServersSuccess", 10000)).getJSONArray("servers");
        }
        assertEquals("2", mine.getJSONObject(0).getString("server_id"));
        assertEquals("r7", mine.getJSONObject(0).getString("role_id"));
        assertEquals("12", mine.getJSONObject(0).getString("level"));

        driver.act("call FetchServersNew '' '' server_id '' '' cd4");
        JSONArray withRoles = new JSONObject(driver.await("OnFetchServersNewSuccess", 10000)).getJSONObject("data").getJSONArray("list");
        // Index 1 of the list is expected to hold the role Ann made on server 2 above.
        assertEquals("Ann", withRoles.getJSONObject(1).getJSONObject("role").getString("role_name"));
    }

    @Test
    public void oneConnectIn2sWhateverCameBetween() {
        EMAManager sdk = EMAManager.getInstance();
        // false lets the call go ahead. getProductList passes both times, the first connectServer
        // passes, and the second is refused even though a getProductList came in between.
        assertFalse(sdk.onCheck("getProductList"));
        assertFalse(sdk.onCheck("connectServer"));
        assertTrue(sdk.onCheck("connectServer"));
        assertFalse(sdk.onCheck("getProductList"));
    }

    @Test
    public void refusalsComeBackAsFailMessages() throws Exception {
        driver.startGame("", false);
        driver.act("call FetchServers 9 '' '' '' '' cd5");
        JSONObject fail = new JSONObject(driver.await("OnFetchServersFail", 10000));
        assertEquals(70000, fail.getInt("code"));
        assertTrue(fail.getString("error"), fail.getString("error").contains("No such server 9"));
        assertEquals("cd5", fail.getString("custom_data"));

        driver.act("call FetchNewServers server_id|colour cd6");
        assertTrue(driver.await("OnFetchNewServersFail", 10000).contains("Unknown column"));
    }
}
