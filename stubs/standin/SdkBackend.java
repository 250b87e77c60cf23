package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the SDK's backend (a game's server and sign-in service), which can't be had here.
 * A small HTTP server on loopback that answers the endpoints of CheckUrl in the envelope the SDK
 * reads ({"code", "msg", "data"}), computing each answer from the request and from what it keeps
 * in memory. Codes it "sends" (e-mail, SMS) are printed on its console.
 *
 * <pre>
 * java -cp target/classes:... standin.SdkBackend [port] [--latest N] [--min N] [--notice] [--status S]
 * </pre>
 * --latest: the newest client version (Initialize's builds); an older client gets an optional
 * update. --min: older than this, the update is forced. --notice: init turns the notice on.
 * --status: the game's status that init reports ("1" open; "3"/"5" top-up closed).
 */
public class SdkBackend {
    public static final int PORT = 18080;

    interface Handler {
        String handle(Map<String, String> p) throws Exception;
    }

    final Map<String, Handler> handlers = new HashMap<>();
    final HttpServer server;
    final String base;
    int latest = 0;
    int min = 0;
    boolean notice = false;
    String status = "1";

    public SdkBackend(int port, String... options) throws IOException {
        for (int i = 0; i < options.length; i++) {
            switch (options[i]) {
                case "--latest": latest = Integer.parseInt(options[++i]); break;
                case "--min": min = Integer.parseInt(options[++i]); break;
                case "--notice": notice = true; break;
                case "--status": status = options[++i]; break;
                default: throw new IllegalArgumentException("unknown option " + options[i]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::serve);
        initEndpoints();
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : PORT;
        String[] options = args.length > 0 && !args[0].startsWith("--") ? java.util.Arrays.copyOfRange(args, 1, args.length) : args;
        SdkBackend backend = new SdkBackend(port, options);
        System.out.println("SDK backend stand-in on " + backend.base);
    }

    public void stop() {
        server.stop(0);
    }

    // ---- replies ----

    static String reply(int code, String msg, Object data) {
        return json("code", code, "msg", msg, "data", data == null ? "" : data).toString();
    }

    static String ok(Object data) {
        return reply(0, "success", data);
    }

    static String fail(int code, String msg) {
        return reply(code, msg, "");
    }

    static final Gson GSON = new Gson();

    /** A JSON object of the given key, value pairs. */
    static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // ---- init (status, time, IP, init, game info) ----

    void initEndpoints() {
        handlers.put("/sdk/timestamp", p -> String.valueOf(System.currentTimeMillis() / 1000));
        handlers.put("/sdk/ip", p -> ok(json("client_ip", p.get("@ip"))));
        handlers.put("/sdk/status", p -> {
            int version = num(p.getOrDefault("version", "0"));
            int update = version < min ? 1 : version < latest ? 2 : 0;
            return ok(json("status", update, "url", base + "/download"));
        });
        handlers.put("/sdk/init", p -> ok(json(
                "client_id", "client-" + p.get("game_id") + "-" + p.get("op_id"),
                "init", json("version", "1." + Math.max(latest, num(p.getOrDefault("version", "0"))),
                        "version_num", String.valueOf(Math.max(latest, num(p.getOrDefault("version", "0")))),
                        "cdn", base + "/cdn/",
                        "resource_version", "res-" + latest,
                        "status", status,
                        "notice_url", notice ? base + "/web/notice" : "",
                        "login", "1", "facebook", "1", "google", "1", "twitter", "1", "vk", "1",
                        "maintain_time", 0, "client_log", "0,1,0", "is_check_token", "1,300",
                        "paymentwall", "1|20", "gpay", "1|0", "reg_verification", "1", "mobile_login", "1",
                        "captcha_method", "1", "open_notice", notice ? "1" : "0", "is_activte", "0"))));
        handlers.put("/sdk/game-info", p -> ok(json("status", status, "maintain_time", "0", "client_log", "0,1,0")));
        handlers.put("/web/notice", p -> "<html><body><h1>Notice</h1><p>Welcome back.</p></body></html>");
        handlers.put("/download", p -> "<html><body><h1>New version</h1></body></html>");
    }

    // ---- transport ----

    void serve(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        String path = ex.getRequestURI().getPath();
        System.out.println("[backend] " + ex.getRequestMethod() + " " + path + " " + p);
        p.put("@ip", ex.getRemoteAddress().getAddress().getHostAddress());
        Handler h = handlers.get(path);
        int status = 200;
        String body;
        try {
            if (h == null) {
                status = 404;
                body = fail(404, "no such endpoint " + path);
            } else {
                synchronized (this) {
                    body = h.handle(p);
                }
            }
        } catch (Exception e) {
            status = 500;
            body = fail(500, String.valueOf(e));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
