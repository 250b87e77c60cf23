package com.velrorex.oversea.sdk.module.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbenix.m1.EmaEntry;
import com.torbenix.m1.Engine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SdkBackend;

/** A16: the server lists and a role made on a server, through EmaEntry against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerListsTest {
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
    public void listsServersAndTheRoleConnected() throws Exception {
        EmaEntry entry = Engine.start();
        Engine.guest("device-servers");

        int mark = Engine.mark();
        entry.FetchServers("", "", "", "", "", "cd1");
        JSONObject all = new JSONObject(Engine.await(mark, "OnFetchServersSuccess"));
        assertEquals("cd1", all.getString("custom_data"));
        assertEquals(3, all.getJSONObject("data").getJSONArray("list").length());

        entry.FetchNewServers("server_id|server_name", "cd2");
        JSONArray fresh = new JSONObject(Engine.await(mark, "OnFetchNewServersSuccess")).getJSONArray("servers");
        assertEquals("[{\"server_id\":\"3\",\"server_name\":\"Server 3\"}]", fresh.toString());

        entry.ConnectServerFull("2", "r7", "Ann", "mage", "12", "http://img/7.png");
        JSONArray mine = new JSONArray();
        for (int i = 0; i < 50 && mine.length() == 0; i++) { // until the connect has reached the stand-in
            mark = Engine.mark();
            entry.FetchMyServers("server_id|server_name", "cd3");
            mine = new JSONObject(Engine.await(mark, "OnFetchMyServersSuccess")).getJSONArray("servers");
        }
        assertEquals("2", mine.getJSONObject(0).getString("server_id"));
        assertEquals("r7", mine.getJSONObject(0).getString("role_id"));
        assertEquals("12", mine.getJSONObject(0).getString("level"));

        entry.FetchServersNew("", "", "server_id", "", "", "cd4");
        JSONArray withRoles = new JSONObject(Engine.await(mark, "OnFetchServersNewSuccess")).getJSONObject("data").getJSONArray("list");
        assertEquals("Ann", withRoles.getJSONObject(1).getJSONObject("role").getString("role_name"));
    }

    @Test
    public void refusalsComeBackAsFailMessages() throws Exception {
        EmaEntry entry = Engine.start();
        int mark = Engine.mark();
        entry.FetchServers("9", "", "", "", "", "cd5");
        JSONObject fail = new JSONObject(Engine.await(mark, "OnFetchServersFail"));
        assertEquals(70000, fail.getInt("code"));
        assertTrue(fail.getString("error"), fail.getString("error").contains("No such server 9"));
        assertEquals("cd5", fail.getString("custom_data"));

        entry.FetchNewServers("server_id|colour", "cd6");
        assertTrue(Engine.await(mark, "OnFetchNewServersFail").contains("Unknown column"));
    }
}
