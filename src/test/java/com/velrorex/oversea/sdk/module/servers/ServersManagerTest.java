/*
 * Calls ServersManager directly against a local HttpServer and keeps running the Robolectric main
 * looper until a callback fires. The first test records the decoded query sent to /servers/list
 * and checks both the reply handed to didSuccess and each value as received. The second answers
 * /servers/connect with a refusal and checks that didError arrives while the retry is still
 * waiting. Each test points CheckUrl's fetch-servers URL at its own server and resets it in
 * finally.
 */
package com.velrorex.oversea.sdk.module.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.callback.ConnectServersCallBack;
import com.velrorex.oversea.sdk.callback.FetchServersCallBack;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The server list request carries the game's values once encoded, and its reply comes back. */
@RunWith(RobolectricTestRunner.class)
public class ServersManagerTest {

    @Test
    public void fetchServersAsksTheBackendAndHandsOnItsReply() throws Exception {
        final Map<String, String> query = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/servers/list", exchange -> {
            // getRawQuery keeps the percent-encoding, so one decode here must give back the plain
            // values. If the client encoded twice, '+8' would decode to %2B8 and '|' to %7C; if it
            // did not encode at all, '+' would decode to a space.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                // The limit of 2 keeps any '=' inside a value as part of that value.
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            byte[] reply = "{\"code\":0,\"msg\":\"ok\",\"servers\":[{\"server_id\":\"7\"}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            // Only scheme, host and port are given; the request reaches the context registered
            // above by its path.
            CheckUrl.setFetchServersUrl("http://127.0.0.1:" + server.getAddress().getPort());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            final JSONObject[] reply = new JSONObject[1];
            // '+8' and 'utc|server_id' contain characters that URL encoding changes, which is what
            // the query checks below rely on.
            ServersManager.getInstance().fetchServers(activity, "", "+8", "utc|server_id", "1", "10", new FetchServersCallBack() {
                @Override
                public void didSuccess(JSONObject result) {
                    reply[0] = result;
                }

                @Override
                public void didError(int code, String error) {
                    // An error reply is not an accepted outcome here, so the callback throws.
                    throw new AssertionError(code + " " + error);
                }
            });
            // At most 250 rounds of 20 ms, about 5 s in all. Each round idles the main looper so
            // that work posted to it runs on the test thread.
            for (int i = 0; i < 250 && reply[0] == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(reply[0]);
            assertEquals("7", reply[0].getJSONArray("servers").getJSONObject(0).getString("server_id"));
            assertEquals("+8", query.get("utc"));
            assertEquals("utc|server_id", query.get("columns"));
            // game_id is sent even though fetchServers takes no such argument.
            assertEquals("170", query.get("game_id"));
        } finally {
            CheckUrl.setFetchServersUrl(null);
            server.stop(0);
        }
    }

    @Test
    public void aConnectRefusedIsReportedBeforeItsRetryWaits() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/servers/connect", exchange -> {
            // Status 200 with code 303 in the body, so the refusal travels in the JSON and not in
            // the HTTP status.
            byte[] reply = "{\"code\":303,\"msg\":\"No such server 9\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            CheckUrl.setFetchServersUrl("http://127.0.0.1:" + server.getAddress().getPort());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // 0 means no error yet, and the polling loop below stops once a non-zero code arrives.
            final int[] error = new int[1];
            // The handler refuses every connect whatever the arguments, so server 9 always gets
            // code 303.
            ServersManager.getInstance().connectServer(activity, "9", "r1", "Ann", "", "10001", new ConnectServersCallBack() {
                @Override
                public void didSuccess() {
                    throw new AssertionError("connected");
                }

                @Override
                public void didError(int code, String msg) {
                    error[0] = code;
                }
            });
            // the retry waits 30 s on that thread; the error must not wait with it
            for (int i = 0; i < 250 && error[0] == 0; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Getting 303 within about 5 s of polling, far below 30 s, shows that didError came
            // without waiting for the retry.
            assertEquals(303, error[0]);
        } finally {
            CheckUrl.setFetchServersUrl(null);
            server.stop(0);
        }
    }
}
