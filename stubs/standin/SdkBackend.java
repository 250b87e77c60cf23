/*
 * Runs an HTTP server on the loopback address whose paths map to handler lambdas; the constructor
 * has each endpoint group register its handlers, then starts the server. For each request, the
 * query string and the form body are merged into one parameter map, and the caller's address is
 * added under "@ip". The matching handler then runs under a lock on the backend, so the accounts,
 * codes, orders, coins, roles and rewards are touched by one request at a time. Each handler
 * answers from that map and this shared state with the code/msg/data JSON envelope, an HTML page
 * or bare text. All of this state lives in memory only and is gone once the process stops.
 */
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
 *     [--coins N] [--recall] [--activate] [--log] [--code C]
 * </pre>
 * --latest: the newest client version (Initialize's builds); an older client gets an optional
 * update. --min: older than this, the update is forced. --notice: init turns the notice on.
 * --status: the game's status that init reports ("1" open; "3"/"5" top-up closed).
 * --coins: the coin balance each account starts with (100 coins = 1 USD; default 0).
 * --recall: a recall campaign runs: each role of an account gets one recall reward.
 * --activate: the game asks for an activation code (init's is_activte) before a login counts.
 * --log: init and game info switch the SDK's full log collection on (the game's LogReport events).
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
    /** "debug,core,full" log switches that init and game info give the SDK. */
    String clientLog = "0,1,0";

    public SdkBackend(int port, String... options) throws IOException {
        for (int i = 0; i < options.length; i++) {
            switch (options[i]) {
                case "--latest": latest = Integer.parseInt(options[++i]); break;
                case "--min": min = Integer.parseInt(options[++i]); break;
                case "--notice": notice = true; break;
                case "--status": status = options[++i]; break;
                case "--coins": startCoins = Long.parseLong(options[++i]); break;
                case "--recall": recall = true; break;
                case "--activate": activate = true; break;
                case "--log": clientLog = "0,1,1"; break;
                case "--code": fixedCode = options[++i]; break;
                default: throw new IllegalArgumentException("unknown option " + options[i]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::serve);
        initEndpoints();
        accountEndpoints();
        payEndpoints();
        rewardEndpoints();
        serverEndpoints();
        miscEndpoints();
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
        // The server listens on loopback only, so the address reported is always a loopback one,
        // never the public address a real game server would see.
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
                        "maintain_time", 0, "client_log", clientLog, "is_check_token", "1,300",
                        "paymentwall", "1|20", "gpay", "1|0", "reg_verification", "1", "mobile_login", "1",
                        "captcha_method", "1", "open_notice", notice ? "1" : "0", "is_activte", activate ? "1" : "0"))));
        handlers.put("/sdk/game-info", p -> ok(json("status", status, "maintain_time", "0", "client_log", clientLog)));
        handlers.put("/web/notice", p -> "<html><body><h1>Notice</h1><p>Welcome back.</p></body></html>");
        // The update page is only a heading, and no client can be downloaded from it.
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

    // ---- pay: products, orders, channels, coins, the web payment page ----

    /** The game's products and their prices in USD. */
    final Map<String, Double> products = new LinkedHashMap<>();
    {
        // The catalogue is fixed to these two items, and an order's amount is the price in cents
        // times the quantity; for example, two gems_330 make 499 × 2 = 998 cents.
        products.put("gems_60", 0.99);
        products.put("gems_330", 4.99);
    }

    static class Order {
        String id, account, product, server, role, state = "open";
        long cents;
    }

    final Map<String, Order> orders = new HashMap<>();
    /** Coin balances by account (100 coins = 1 USD); an account starts with --coins. */
    final Map<String, Long> coins = new HashMap<>();
    long startCoins = 0;
    int nextOrder = 1;

    boolean topUpClosed() {
        return status.equals("3") || status.equals("5");
    }

    /** The listed product id of an id in any letter case, or null. */
    String listed(String id) {
        for (String k : products.keySet()) if (k.equalsIgnoreCase(id)) return k;
        return null;
    }

    /** An open order of the account, or null. */
    Order openOrder(Account a, String id) {
        Order o = orders.get(id == null ? "" : id);
        return o != null && o.account.equals(a.account) && o.state.equals("open") ? o : null;
    }

    void payEndpoints() {
        handlers.put("/pay/product-ids", p -> topUpClosed() ? fail(147, "Top up is off") : ok(products.keySet()));
        handlers.put("/pay/products", p -> {
            if (topUpClosed()) return fail(147, "Top up is off");
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            products.forEach((id, price) -> list.add(json("product_id", id, "price", price)));
            return ok(list);
        });
        handlers.put("/pay/channels", p -> user(p) == null ? fail(118, "Your login has expired") : ok(json(
                "paymentwall", "1", "paymentwall_buff", "20", "default_pay", "1",
                "neo_coin_switch", "1", "new_coin_buff", "10", "old_coin_buff", "5")));
        handlers.put("/pay/order", p -> {
            Account a = user(p);
            if (a == null) return fail(118, "Your login has expired");
            String product = listed(p.get("product_id"));
            if (product == null) return fail(133, "No such product");
            Order o = new Order();
            o.id = "T" + (100000 + nextOrder++);
            o.account = a.account;
            o.product = product;
            o.server = p.getOrDefault("server_id", "");
            o.role = p.getOrDefault("role_id", "");
            o.cents = Math.round(products.get(product) * 100) * Math.max(1, num(p.getOrDefault("quantity", "1")));
            orders.put(o.id, o);
            return ok(json("order_id", o.id, "product_id", o.product, "amount", o.cents / 100.0));
        });
        handlers.put("/pay/cancel", p -> {
            Account a = user(p);
            if (a == null) return fail(118, "Your login has expired");
            Order o = openOrder(a, p.get("order_id"));
            if (o == null) return fail(134, "No such open order");
            o.state = "cancelled";
            return ok("");
        });
        handlers.put("/pay/coins", p -> {
            Account a = user(p);
            return a == null ? fail(118, "Your login has expired") : ok(json("neo_coin_balance", coins.getOrDefault(a.account, startCoins)));
        });
        handlers.put("/pay/coins/deduct", p -> {
            Account a = user(p);
            if (a == null) return fail(118, "Your login has expired");
            Order o = openOrder(a, p.get("order_id"));
            if (o == null) return fail(134, "No such open order");
            long balance = coins.getOrDefault(a.account, startCoins);
            if (balance < o.cents) return fail(136, "Not enough coins");
            coins.put(a.account, balance - o.cents);
            o.state = "paid";
            System.out.println("[backend] order " + o.id + " paid with " + o.cents + " coins, " + (balance - o.cents) + " left");
            return ok("");
        });
        // Shows the balance only and sells no coins, so a balance can only fall from its --coins
        // start, through deductions.
        handlers.put("/pay/coins/recharge", p -> {
            Account a = user(p);
            return "<html><body><h1>Top up coins</h1><p>" + (a == null ? "Please log in." : "Balance of "
                    + a.nickname + ": " + coins.getOrDefault(a.account, startCoins) + " coins") + "</p></body></html>";
        });
        // the web payment: the address of the order's payment page, as bare text
        handlers.put("/payment/paymentwall-android/", p -> {
            Order o = orders.get(p.getOrDefault("order_id", ""));
            if (o == null || !o.state.equals("open")) return fail(134, "No such open order");
            return base + "/payment/page?order_id=" + o.id;
        });
        // The page only shows the order's product and price and offers no way to pay; nothing here
        // marks an order paid, so only a coin deduction ever does.
        handlers.put("/payment/page", p -> {
            Order o = orders.get(p.getOrDefault("order_id", ""));
            return o == null ? "<html><body><p>No such order</p></body></html>" : "<html><body><h1>Order " + o.id
                    + "</h1><p>" + o.product + ": USD " + o.cents / 100.0 + "</p></body></html>";
        });
    }

    // ---- rewards: recall, VIP level, gift and activation codes ----

    /**
     * The secret the SDK signs with and checks replies with: Initialize's bundleId argument. The
     * client never sends it; like the real server, the stand-in keeps the game's own (this app's
     * package name, what the game passes).
     */
    String secret = "com.ixsazo.tow";
    boolean recall = false;
    boolean activate = false;
    /** account|role that got their recall reward. */
    final java.util.Set<String> recalled = new java.util.HashSet<>();
    final java.util.Set<String> activationCodes = new java.util.HashSet<>(java.util.List.of("ACT1001", "ACT1002", "ACT1003"));
    final java.util.Set<String> activated = new java.util.HashSet<>();
    /** Gift codes and what they give; each role can use a code once. */
    final Map<String, String> giftCodes = Map.of("WELCOME", "100 gems", "GEMS100", "100 gems");
    final java.util.Set<String> giftsTaken = new java.util.HashSet<>();

    /** The SDK's sign: the values sorted by key, joined, then the secret; SHA-256 in hex. */
    String sign(Object... pairs) throws Exception {
        java.util.TreeMap<String, Object> sorted = new java.util.TreeMap<>();
        for (int i = 0; i < pairs.length; i += 2) sorted.put((String) pairs[i], pairs[i + 1]);
        StringBuilder text = new StringBuilder();
        sorted.values().forEach(text::append);
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest((text + secret).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    void rewardEndpoints() {
        handlers.put("/sdk/recall", p -> {
            Account a = accounts.get(p.getOrDefault("account", ""));
            if (a == null) return fail(101, "No such account");
            String role = p.getOrDefault("role_id", "");
            if (!recall || !recalled.add(a.account + "|" + role)) return reply(0, "No recall reward", json("flag", "1"));
            String time = String.valueOf(System.currentTimeMillis() / 1000);
            return ok(json("flag", "0", "goods", "gems", "amount", "100", "role_id", role, "timestamps", time,
                    "sign", sign("flag", "0", "goods", "gems", "amount", "100", "role_id", role, "timestamp", time)));
        });
        // one VIP level for the first purchase of a role, and one more for each 10 USD it paid
        handlers.put("/sdk/vip-level", p -> {
            Account a = accounts.get(p.getOrDefault("account", ""));
            if (a == null) return fail(101, "No such account");
            long paid = orders.values().stream().filter(o -> o.state.equals("paid") && o.account.equals(a.account)
                    && o.server.equals(p.get("server_id")) && o.role.equals(p.get("role_id"))).mapToLong(o -> o.cents).sum();
            String level = String.valueOf(paid == 0 ? 0 : 1 + paid / 1000);
            String time = String.valueOf(System.currentTimeMillis() / 1000);
            return ok(json("level", level, "timestamps", time, "sign", sign("levle", level, "timestamp", time), "isQuestionnaire", 1));
        });
        handlers.put("/account/activation-status", p -> activated.contains(p.get("accounts")) ? ok("") : fail(315, "This account is not activated"));
        // activation codes (the login's "accounts") and gift codes (a role's "account") share it
        handlers.put("/account/activation", p -> {
            String code = p.getOrDefault("code", "");
            if (p.containsKey("accounts")) {
                if (!accounts.containsKey(p.get("accounts"))) return fail(101, "No such account");
                if (!activationCodes.remove(code)) return fail(316, "Wrong activation code");
                activated.add(p.get("accounts"));
                return reply(0, "Your account is activated", "");
            }
            if (!accounts.containsKey(p.getOrDefault("account", ""))) return fail(101, "No such account");
            if (!giftCodes.containsKey(code)) return fail(314, "No such gift code");
            if (!giftsTaken.add(code + "|" + p.get("account") + "|" + p.get("server_id") + "|" + p.get("role_id"))) {
                return fail(313, "This gift code has been used");
            }
            return reply(0, "Gift code redeemed: " + giftCodes.get(code), "");
        });
    }

    // ---- game servers: lists and roles (ServersManager) ----

    /** The game's servers by id, in opening order; each row holds every column a list may ask for. */
    final Map<String, JsonObject> gameServers = new LinkedHashMap<>();
    /** Roles made on the servers (connectServer): account → server id → role. */
    final Map<String, Map<String, JsonObject>> roles = new HashMap<>();

    /** The row with just the columns asked for ("a|b|c"; none or "0": all), or null for an unknown one. */
    static JsonObject columns(JsonObject row, String columns) {
        if (columns == null || columns.isEmpty() || columns.equals("0")) return row.deepCopy();
        JsonObject out = new JsonObject();
        for (String c : columns.split("\\|")) {
            if (!row.has(c)) return null;
            out.add(c, row.get(c));
        }
        return out;
    }

    void serverEndpoints() {
        long now = System.currentTimeMillis() / 1000;
        // The three servers are fixed at start-up, opened 60, 30 and 1 days before it, in time
        // zones 8, 0 and -5. None is added later, so within the seven-day window of /servers/new
        // only the third can count as new.
        int[][] servers = {{60, 8}, {30, 0}, {1, -5}}; // days since opening, time zone
        for (int i = 0; i < servers.length; i++) {
            String id = String.valueOf(i + 1);
            gameServers.put(id, json("server_id", id, "server_name", "Server " + id, "utc", String.valueOf(servers[i][1]),
                    "notice_opentime", now - servers[i][0] * 86400L, "socket_domain", "127.0.0.1",
                    "socket_port", 9000 + i + 1, "is_active", "1"));
        }
        JsonObject any = gameServers.get("1");
        // utc "99": servers of every time zone; flag "1": each row with the account's role there
        handlers.put("/servers/list", p -> {
            int page = num(p.getOrDefault("page_num", "")), limit = num(p.getOrDefault("limit", "10"));
            String id = p.getOrDefault("server_id", ""), utc = p.getOrDefault("utc", "99");
            if (page < 1 || limit < 1) return fail(302, "Bad page_num or limit");
            if (!id.isEmpty() && !gameServers.containsKey(id)) return fail(303, "No such server " + id);
            if (columns(any, p.get("columns")) == null) return fail(301, "Unknown column in " + p.get("columns"));
            java.util.List<JsonObject> rows = new java.util.ArrayList<>();
            for (JsonObject s : gameServers.values()) {
                String sid = s.get("server_id").getAsString();
                if ((id.isEmpty() || id.equals(sid)) && (utc.equals("99") || utc.equals(s.get("utc").getAsString()))) rows.add(s);
            }
            Map<String, JsonObject> mine = roles.getOrDefault(p.getOrDefault("account", ""), Map.of());
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            for (JsonObject s : rows.subList(Math.min((page - 1) * limit, rows.size()), Math.min(page * limit, rows.size()))) {
                JsonObject row = columns(s, p.get("columns"));
                if ("1".equals(p.get("flag"))) row.add("role", mine.get(s.get("server_id").getAsString()));
                list.add(row);
            }
            return json("code", 0, "msg", "success", "data", json("list", list, "total", rows.size(), "page_num", page),
                    "is_update", num(p.getOrDefault("version", "0")) < min ? 1 : 0, "url", base + "/download",
                    "resource_version", "res-" + latest).toString();
        });
        // these two read "data" before the code, so a refusal carries an empty list
        handlers.put("/servers/new", p -> {
            if (columns(any, p.get("columns")) == null) return reply(301, "Unknown column in " + p.get("columns"), new com.google.gson.JsonArray());
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            for (JsonObject s : gameServers.values()) {
                if (System.currentTimeMillis() / 1000 - s.get("notice_opentime").getAsLong() < 7 * 86400) list.add(columns(s, p.get("columns")));
            }
            return ok(list);
        });
        handlers.put("/servers/mine", p -> {
            String account = p.getOrDefault("account", "");
            if (!accounts.containsKey(account)) return reply(118, "No such account", new com.google.gson.JsonArray());
            if (columns(any, p.get("columns")) == null) return reply(301, "Unknown column in " + p.get("columns"), new com.google.gson.JsonArray());
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            for (Map.Entry<String, JsonObject> r : roles.getOrDefault(account, Map.of()).entrySet()) {
                JsonObject row = columns(gameServers.get(r.getKey()), p.get("columns"));
                r.getValue().entrySet().forEach(e -> row.add(e.getKey(), e.getValue()));
                list.add(row);
            }
            return ok(list);
        });
        handlers.put("/servers/connect", p -> {
            String account = p.getOrDefault("account", ""), id = p.getOrDefault("server_id", "");
            if (!accounts.containsKey(account)) return fail(118, "No such account");
            if (!gameServers.containsKey(id)) return fail(303, "No such server " + id);
            JsonObject role = json("role_id", p.get("role_id"), "role_name", p.get("role_name"));
            if (p.containsKey("ext")) GSON.fromJson(b64(p.get("ext")), JsonObject.class).entrySet().forEach(e -> role.add(e.getKey(), e.getValue()));
            roles.computeIfAbsent(account, k -> new LinkedHashMap<>()).put(id, role);
            return ok("");
        });
    }

    // ---- translation, log collection, mail bind, support pages ----

    /** The language codes the SDK offers (LanguageType). */
    static final java.util.List<String> LANGUAGES = java.util.List.of("zh", "en", "fr", "de", "id", "th", "cn", "pl",
            "ru", "es", "pt", "ko", "tr", "it", "ar", "cs");
    /** What the SDK's log collection uploaded: type, account and data of each. */
    final java.util.List<JsonObject> logs = new java.util.ArrayList<>();
    /** Bind rewards claimed, as "account/path_id". */
    final java.util.Set<String> claimed = new java.util.HashSet<>();

    static String page(String title, String text) {
        text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<html><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    void miscEndpoints() {
        // It can't translate: its answer is the decoded text tagged with the language asked for.
        handlers.put("/sdk/translate", p -> {
            String to = p.getOrDefault("to", "");
            String text = b64(p.getOrDefault("text", "").replace('-', '+').replace('_', '/'));
            if (!LANGUAGES.contains(to)) return fail(201, "Unsupported language: " + to);
            if (text.trim().isEmpty()) return fail(202, "Nothing to translate");
            return ok(json("text", text, "to", to, "translation", "[" + to + "] " + text));
        });
        handlers.put("/sdk/log", p -> {
            if (p.getOrDefault("type", "").isEmpty()) return fail(203, "No log type");
            logs.add(json("type", p.get("type"), "account", p.get("account"), "device_id", p.get("device_id"), "data", p.get("data")));
            return ok("");
        });
        handlers.put("/account/bind-info", p -> {
            Account a = user(p);
            if (a == null) return fail(118, "Your login has expired");
            return ok(json("bind_email", a.email, "is_bind", a.email.isEmpty() ? "0" : "1",
                    "is_fetch", claimed.contains(a.account + "/" + p.get("path_id")) ? "1" : "0"));
        });
        handlers.put("/account/bind-email", p -> {
            Account a = user(p);
            if (a == null) return fail(118, "Your login has expired");
            String email = b64(p.get("secure_email")).trim();
            for (Account other : accounts.values()) {
                if (other != a && other.email.equalsIgnoreCase(email)) return fail(105, "This e-mail is bound to another account");
            }
            if (!takeCode(email, p.get("code"))) return fail(102, "Wrong verification code");
            a.email = email;
            return ok(json("bind_email", email));
        });
        handlers.put("/account/bind-reward", p -> {
            Account a = user(p);
            if (a == null) return fail(118, "Your login has expired");
            if (a.email.isEmpty()) return fail(140, "Bind an e-mail first");
            if (!claimed.add(a.account + "/" + p.get("path_id"))) return fail(139, "This reward has been claimed already");
            return ok("");
        });
        handlers.put("/support", p -> page("Support", user(p) == null ? "Your login has expired." : "Account " + p.get("account")
                + ", role " + p.get("role_name") + " (" + p.get("role_id") + ") on server " + p.get("server_id") + ": how can we help?"));
        handlers.put("/support/questionnaire", p -> page("Questionnaire", user(p) == null ? "Your login has expired." : "Role "
                + p.get("role_name") + " on server " + p.get("server_id") + ": how do you like the game?"));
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
        // The picture is plain grey and blue stripes, 24 pixels wide, with the code nowhere drawn
        // on it. The code can only be read from the console line printed above, whereas a real
        // picture code is shown in the image.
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
        if (path.equals("/sdk/init")) System.out.println("[backend] common header " + ex.getRequestHeaders().getFirst("common"));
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
