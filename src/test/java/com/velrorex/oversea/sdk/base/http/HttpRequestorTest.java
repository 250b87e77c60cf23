/*
 * Starts a local HTTP server that URL-decodes each posted body and echoes it back.
 * HttpRequestor.doPost's return value can then be compared with the form values as given. Posting
 * a second time to a path the server answers with 404 shows that the body is still returned on an
 * error status.
 */
package com.velrorex.oversea.sdk.base.http;

import static org.junit.Assert.assertEquals;


import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** A form the SDK posts reaches the backend with every value as given, and brings back its reply. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestorTest {

    @Test
    public void formValuesArriveAsGiven() throws Exception {
        // Port 0 picks a free port, and one handler serves every path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The echo is the decoded body, so "+", "/" and "=" come back intact only if the
            // client percent-encoded them; an unencoded "+" would decode to a space.
            byte[] reply = URLDecoder.decode(body, "UTF-8").getBytes(StandardCharsets.UTF_8);
            // Only /missing gets 404, and every other path gets 200 with the same echo.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // A LinkedHashMap keeps insertion order, so the expected form string has a fixed field
            // order.
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("username", "YT+/d2U=");
            params.put("emailTypes", 3);
            // A null value is expected to be posted as an empty field, "code=".
            params.put("code", null);
            HttpRequestor requestor = new HttpRequestor();
            assertEquals("username=YT+/d2U=&emailTypes=3&code=", requestor.doPost(base + "/login", params));
            // an error status still brings back the body the backend sent
            assertEquals("username=YT+/d2U=&emailTypes=3&code=", requestor.doPost(base + "/missing", params));
        } finally {
            // stop(0) shuts the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
