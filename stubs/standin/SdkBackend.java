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
 * java -cp target/classes:... standin.SdkBackend [port] [--latest N] [--min N] [--notice] [--status S] [--code C]
 * </pre>
 * --latest: the newest client version (Initialize's builds); an older client gets an optional
 * update. --min: older than this, the update is forced. --notice: init turns the notice on.
 * --status: the game's status that init reports ("1" open; "3"/"5" top-up closed).
 * --code: every code it sends or shows in a picture is C instead of a random one (for scripts).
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
                case "--code": fixedCode = options[++i]; break;
                default: throw new IllegalArgumentException("unknown option " + options[i]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::serve);
        initEndpoints();
        accountEndpoints();
        loginEndpoints();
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

    /** A refused login or sign-up: the login screen reads data.codeUrl (a picture to show, or none). */
    static String refuse(int code, String msg) {
        return reply(code, msg, json("codeUrl", ""));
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

    // ---- accounts ----

    /** A player account; login names (e-mail, phone, device id, third-party id) lead to it. */
    static class Account {
        String account, password = "", type, username, nickname, token, email = "";
    }

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Account> logins = new HashMap<>();
    /** Codes sent by e-mail or SMS, by where they went. */
    final Map<String, String> sentCodes = new HashMap<>();
    int nextAccount = 10001;

    static String b64(String s) {
        return s == null ? "" : new String(java.util.Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
    }

    Account create(String type, String login, String password) {
        Account a = new Account();
        a.account = String.valueOf(nextAccount++);
        a.type = type;
        a.username = login;
        a.nickname = type.equals("5") ? "Guest" + a.account : login;
        a.password = password;
        accounts.put(a.account, a);
        logins.put(login, a);
        return a;
    }

    /** The logged-in account of a request (account + token), or null. */
    Account user(Map<String, String> p) {
        Account a = accounts.get(p.getOrDefault("account", ""));
        return a != null && a.token != null && a.token.equals(p.get("token")) ? a : null;
    }

    String loggedIn(Account a) {
        a.token = java.util.UUID.randomUUID().toString().replace("-", "");
        return ok(json("account", a.account, "token", a.token, "type", a.type, "username", a.username, "nickname", a.nickname));
    }

    /** Sends a code to an e-mail address or phone: printed here, kept until it is used. */
    void sendCode(String to) {
        String code = newCode();
        sentCodes.put(to, code);
        System.out.println("[backend] code for " + to + ": " + code);
    }

    boolean takeCode(String to, String code) {
        boolean good = code != null && !code.isEmpty() && code.equals(sentCodes.get(to));
        if (good) sentCodes.remove(to);
        return good;
    }

    void accountEndpoints() {
        handlers.put("/account/login", p -> {
            String type = p.getOrDefault("user_type", "");
            String login = b64(p.get("username")).trim();
            String password = b64(p.get("password"));
            Account a = logins.get(login);
            switch (type) {
                case "0":
                    if (a == null || !a.type.equals("0") || !a.password.equals(password)) return refuse(101, "Wrong account or password");
                    return loggedIn(a);
                case "12":
                    if (!p.getOrDefault("sms_code", "").isEmpty() && !"0".equals(p.get("sms_code"))) {
                        if (!takeCode(login, p.get("sms_code"))) return refuse(102, "Wrong verification code");
                        return loggedIn(a != null ? a : create("12", login, ""));
                    }
                    if (a == null || !a.password.equals(password) || password.isEmpty()) return refuse(101, "Wrong account or password");
                    return loggedIn(a);
                case "5": case "1": case "2": case "3": case "17":
                    if (login.isEmpty()) return refuse(103, "No user id");
                    return loggedIn(a != null && a.type.equals(type) ? a : create(type, login, ""));
                default:
                    return refuse(104, "Unknown login type " + type);
            }
        });
        handlers.put("/account/register", p -> {
            String email = b64(p.get("username")).trim();
            String password = b64(p.get("password"));
            if (logins.containsKey(email)) return refuse(105, "This e-mail is registered already");
            if (!p.getOrDefault("email_code", "").isEmpty()) {
                if (!takeCode(email, p.get("email_code"))) return refuse(102, "Wrong verification code");
            } else if (!pictureOk(p.get("code"))) {
                return askPicture();
            }
            if (password.length() < 8) return refuse(106, "The password is too short");
            Account a = create("0", email, password);
            a.email = email;
            return loggedIn(a);
        });
        handlers.put("/account/check-token", p -> user(p) != null ? ok("") : fail(118, "Your login has expired"));
    }

    // ---- login screens: picture codes, phone codes, SMS/e-mail codes, upgrade, forgot password ----

    /** --code: the code every sending and every picture uses; null: random ones. */
    String fixedCode;
    /** The code of the picture shown last; a request that needs one must give it (once). */
    String pictureCode;
    /** Reset codes of a forgotten password, by account, handed out once the sent code is checked. */
    final Map<String, String> resetCodes = new HashMap<>();

    String newCode() {
        return fixedCode != null ? fixedCode : String.format("%06d", new java.util.Random().nextInt(1000000));
    }

    /** A new picture code: printed here, and a PNG (Base64, as the SDK reads it) to show. */
    String picture() throws IOException {
        pictureCode = newCode();
        System.out.println("[backend] picture code: " + pictureCode);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(96, 36, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 36; y++) image.setRGB(x, y, (x / 24 % 2 == 0) ? 0xE0E0E0 : 0xB0C4DE);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return java.util.Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** True if code is the picture's code; a picture code is good for one request. */
    boolean pictureOk(String code) {
        boolean good = pictureCode != null && pictureCode.equals(code);
        pictureCode = null;
        return good;
    }

    String askPicture() throws IOException {
        return reply(127, "Please enter the code in the picture", json("codeUrl", picture()));
    }

    /** The accounts a forgotten-password request names: its e-mail (types 1, 2) or phone (3, 4). */
    java.util.List<Account> forgotten(int type, String to) {
        java.util.List<Account> found = new java.util.ArrayList<>();
        for (Account a : accounts.values()) {
            boolean match = type == 1 ? a.type.equals("0") && a.username.equals(to)
                    : type == 2 ? a.email.equals(to)
                    : a.type.equals("12") && a.username.equals(to);
            if (match) found.add(a);
        }
        return found;
    }

    static String forgotTo(Map<String, String> p) {
        int type = num(p.getOrDefault("emailTypes", "1"));
        return type <= 2 ? p.getOrDefault("username", "") : p.getOrDefault("mobileCode", "") + p.getOrDefault("mobile", "");
    }

    void loginEndpoints() {
        handlers.put("/sdk/captcha", p -> ok(json("codeUrl", picture())));
        handlers.put("/sdk/phone-codes", p -> {
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            String[][] countries = {{"United States", "1", "US"}, {"United Kingdom", "44", "GB"}, {"Germany", "49", "DE"},
                    {"France", "33", "FR"}, {"Brazil", "55", "BR"}};
            for (String[] c : countries) list.add(json("name", c[0], "code", c[1], "countryCode", c[2]));
            return ok(json("default", list.get(0), "list", list));
        });
        handlers.put("/account/sms-code", p -> {
            if (!pictureOk(p.get("code"))) return askPicture();
            if (p.getOrDefault("mobile", "").isEmpty()) return fail(109, "No phone number");
            sendCode(p.get("phone_code") + p.get("mobile"));
            return reply(0, "The code was sent by SMS", "");
        });
        handlers.put("/account/register/email-code", p -> {
            String email = b64(p.get("username")).trim();
            if (!pictureOk(p.get("code"))) return askPicture();
            if (logins.containsKey(email)) return fail(105, "This e-mail is registered already");
            sendCode(email);
            return reply(0, "The code was sent to " + email, "");
        });
        handlers.put("/account/email-code", p -> {
            String email = p.getOrDefault("secure_email", "").trim();
            if (user(p) == null) return fail(118, "Your login has expired");
            if (!pictureOk(p.get("code"))) return askPicture();
            sendCode(email);
            return reply(0, "The code was sent to " + email, "");
        });
        handlers.put("/account/upgrade", p -> {
            Account a = user(p);
            if (a == null) return fail(118, "Your login has expired");
            if (!a.type.equals("5")) {
                return reply(149, "This account is upgraded already", json("account", a.account, "token", a.token,
                        "type", a.type, "username", a.username, "nickname", a.nickname));
            }
            String email = b64(p.get("username")).trim();
            String password = b64(p.get("password"));
            if (logins.containsKey(email)) return fail(105, "This e-mail is registered already");
            if (!takeCode(email, p.get("email_code"))) return fail(102, "Wrong verification code");
            if (password.length() < 8) return fail(106, "The password is too short");
            a.type = "0";
            a.username = a.nickname = a.email = email;
            a.password = password;
            logins.put(email, a);
            return loggedIn(a);
        });
        handlers.put("/account/forgot/send-code", p -> {
            if (!pictureOk(p.get("imageCode"))) return askPicture();
            String to = forgotTo(p);
            if (forgotten(num(p.getOrDefault("emailTypes", "1")), to).isEmpty()) return fail(107, "No account uses " + to);
            sendCode(to);
            return reply(0, "The code was sent to " + to, "");
        });
        handlers.put("/account/forgot/verify-code", p -> {
            int type = num(p.getOrDefault("emailTypes", "1"));
            String to = forgotTo(p);
            java.util.List<Account> found = forgotten(type, to);
            if (found.isEmpty()) return fail(107, "No account uses " + to);
            if (!takeCode(to, p.get("code"))) return fail(102, "Wrong verification code");
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            for (Account a : found) {
                String code = java.util.UUID.randomUUID().toString().replace("-", "");
                resetCodes.put(a.account, code);
                list.add(json("name", a.account + " " + a.nickname, "account", a.account, "code", code));
            }
            return ok(type == 1 || type == 4 ? json("accountList", list.get(0)) : json("serverList", list));
        });
        handlers.put("/account/forgot/reset", p -> {
            Account a = accounts.get(p.getOrDefault("account", ""));
            String code = resetCodes.get(p.getOrDefault("account", ""));
            if (a == null || code == null || !code.equals(p.get("code"))) return fail(110, "This reset is not valid; ask for a new code");
            String password = p.getOrDefault("newpwd", "");
            if (!password.equals(p.get("newpwd1"))) return fail(108, "The two passwords differ");
            if (password.length() < 8) return fail(106, "The password is too short");
            a.password = password;
            resetCodes.remove(a.account);
            return reply(0, "Your password is changed", "");
        });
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
