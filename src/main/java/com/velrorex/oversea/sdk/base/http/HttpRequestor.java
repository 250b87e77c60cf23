/*
 * Each call opens a connection through open, which sets both timeouts and the "common" header.
 * read then waits for the status, drains the matching stream and disconnects. doPost writes the
 * encoded body before read asks for the status, while doGet appends the same encoding to the URL
 * through buildGetUrl. Instances hold no state, so one object can serve any number of calls.
 */
package com.velrorex.oversea.sdk.base.http;

import android.app.Activity;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.module.init.InitManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Synchronous HTTP calls to the SDK backend; run them off the main thread. Parameters go as a
 * UTF-8 form body (POST) or query (GET), each value URL-encoded as its text, null as "". Every
 * request carries the device description (EMAUtil.getCommon) in the "common" header once the SDK
 * has an activity. Returns the reply body; a timeout throws SocketTimeoutException.
 */
public class HttpRequestor {

    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    public String doPost(String url, Map<String, ?> params) throws IOException {
        HttpURLConnection conn = open(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // Closing the stream here ends the body, which must be fully written before read(conn)
        // asks for the response code.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(encode(params).getBytes(StandardCharsets.UTF_8));
        }
        return read(conn);
    }

    public String doGet(String url, Map<String, ?> params) throws IOException {
        return read(open(buildGetUrl(url, params)));
    }

    public String buildGetUrl(String url, Map<String, ?> params) throws IOException {
        String query = encode(params);
        return query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
    }

    /**
     * Pairs follow the map's iteration order; a null or empty map gives "".
     */
    private static String encode(Map<String, ?> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                Object value = entry.getValue();
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
            }
        }
        return builder.toString();
    }

    private static HttpURLConnection open(String url) throws IOException {
        EMALog.d("HttpRequestor " + url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        Activity activity = InitManager.getInstance().getActivity();
        if (activity != null) {
            // a header value must be ASCII: other characters go as JSON unicode escapes
            StringBuilder common = new StringBuilder();
            for (char c : EMAUtil.getCommon(activity).toCharArray()) {
                common.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
            }
            conn.setRequestProperty("common", common.toString());
        }
        return conn;
    }

    private static String read(HttpURLConnection conn) throws IOException {
        try {
            int code = conn.getResponseCode();
            // Statuses from 400 up read the error stream, so an error reply's body is returned
            // just like a success, and callers must check the reply itself.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // getErrorStream gives null when the server sent no body; that case becomes an
            // IOException naming the status, e.g. "HTTP 404".
            if (in == null) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try (InputStream stream = in) {
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs after success and after any exception, releasing the connection either way.
            conn.disconnect();
        }
    }
}
