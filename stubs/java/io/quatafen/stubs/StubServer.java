// Stand-in for the game's servers, on 127.0.0.1:443 (HTTPS and WSS, Jetty): the gateway's JSON
// routes and assets, and the game socket handed to GameSession. Users, coins, properties and
// leaders live in this JVM's memory and come only from the calls received.
package io.quatafen.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** Answer codes: 1200 done; the others say why not. */
    public static final int OK = 1200, BAD_REQUEST = 1400, UNKNOWN_USER = 1401, NO_COINS = 1402,
            NOT_BUYABLE = 1403, UNKNOWN_ITEM = 1404, OWNED = 1409, NOT_PAID = 1410;

    /** The six coin products CoinsView offers: product id -> coins credited. */
    public static final Map<String, Integer> PRODUCTS = Map.of("coins_1250", 1250, "coins_3250", 3250,
            "coins_7000", 7000, "coins_16000", 16000, "coins_50000", 50000, "coins_125000", 125000);

    public static final int START_COINS = 100;
    private static final String PASSWORD = "changeit";
    private static final Gson GSON = new Gson();
    private static final JsonObject CATALOG = JsonParser.parseReader(new InputStreamReader(
            StubServer.class.getResourceAsStream("/stubs/pub/assets/assets.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    private static final Pattern WUID = Pattern.compile("/pub/wuid/([^/]+)/(login|getUserData|buyProperty)");
    private static final Pattern APPLY = Pattern.compile("/pub/user/([^/]+)/main/([^/]+)/purchase/apply");
    private static final Pattern FILE = Pattern.compile("/pub/(assets|avatar)/([A-Za-z0-9_-]+\\.(png|json))");

    // The store: kept across stop()/start() in one JVM, as a real server keeps its database.
    private static final Map<String, User> USERS = new LinkedHashMap<>(); // by wuid
    private static final Set<String> APPLIED_ORDERS = new HashSet<>();

    private final Server server = new Server();

    public static void main(String[] args) throws Exception {
        StubServer s = start();
        System.out.println("stand-in servers listening on https://127.0.0.1:443");
        s.server.join();
    }

    /** Binds 127.0.0.1:443 and returns once listening. */
    public static StubServer start() throws Exception {
        StubServer s = new StubServer();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = StubServer.class.getResourceAsStream("/stubs/server.p12")) {
            keys.load(in, PASSWORD.toCharArray());
        }
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(keys);
        ssl.setKeyStorePassword(PASSWORD);
        ssl.setKeyManagerPassword(PASSWORD);
        HttpConfiguration http = new HttpConfiguration();
        SecureRequestCustomizer secure = new SecureRequestCustomizer();
        secure.setSniHostCheck(false);
        http.addCustomizer(secure);
        ServerConnector connector = new ServerConnector(s.server,
                new SslConnectionFactory(ssl, HttpVersion.HTTP_1_1.asString()), new HttpConnectionFactory(http));
        connector.setHost("127.0.0.1");
        connector.setPort(443);
        s.server.addConnector(connector);
        WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(s.server, container -> {
            container.setIdleTimeout(Duration.ofMinutes(10));
            for (String mode : new String[]{"ARENA", "TEAM2"})
                container.addMapping("/pub/game/" + mode, (req, res, cb) -> new GameSocket(mode));
        });
        ws.setHandler(new Routes());
        s.server.setHandler(ws);
        s.server.setStopTimeout(0);
        s.server.start();
        return s;
    }

    /** Closes every connection and releases the port. */
    public void stop() {
        try {
            server.stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Forgets every user and applied purchase (for tests). */
    public static synchronized void reset() {
        USERS.clear();
        APPLIED_ORDERS.clear();
    }

    /** One user, in the Gson shape of the client's UserData. */
    static class User {
        String userId, username, avatarUrl, nickname;
        Day regDate = new Day(LocalDate.now());
        boolean isBuyer, isConsentGiven;
        short skinId, eyesId, mouthId, glassesId, hatId;
        long coins = START_COINS;
        int bestSurvivalTimeSec, highScore, kills, headShots, totalPlayTimeSec, sessionsPlayed;
        int level = 1, expOnLevel, expToNext = expToNext(1);
        List<Property> propertyList = new ArrayList<>();
    }

    static class Day {
        int year, month, day;
        Day(LocalDate d) { year = d.getYear(); month = d.getMonthValue(); day = d.getDayOfMonth(); }
    }

    static class Property {
        String id, type;
        Property(String id, String type) { this.id = id; this.type = type; }
    }

    static int expToNext(int level) {
        return 50 * level;
    }

    /** The user of that wuid; a first login with an fb_ or gg_ wuid creates it. */
    static synchronized User login(String wuid, boolean create) {
        User u = USERS.get(wuid);
        if (u == null && create && wuid.length() > 3 && (wuid.startsWith("fb_") || wuid.startsWith("gg_"))) {
            u = new User();
            u.userId = Integer.toString(1001 + USERS.size());
            String name = wuid.substring(3).replaceAll("[^A-Za-z0-9]", "");
            u.nickname = name.isEmpty() ? "player" + u.userId : name.substring(0, Math.min(10, name.length()));
            u.username = (wuid.startsWith("fb_") ? "Facebook " : "Google ") + u.nickname;
            u.avatarUrl = "https://gateway.example/pub/avatar/" + u.userId + ".png";
            USERS.put(wuid, u);
        }
        return u;
    }

    /** The catalog entry of that item (type SKIN, EYES, MOUTH, GLASSES or HAT), or null. */
    static JsonObject item(String type, short id) {
        if ("SKIN".equals(type)) {
            for (JsonElement e : CATALOG.getAsJsonArray("skinArrayDict"))
                if (e.getAsJsonObject().get("id").getAsShort() == id) return e.getAsJsonObject();
            return null;
        }
        String dict = "EYES".equals(type) ? "eyesDict" : "MOUTH".equals(type) ? "mouthDict"
                : "GLASSES".equals(type) ? "glassesDict" : "HAT".equals(type) ? "hatDict" : null;
        return dict == null ? null : CATALOG.getAsJsonObject(dict).getAsJsonObject(Short.toString(id));
    }

    static synchronized int buy(String wuid, String idText, String type) {
        User u = USERS.get(wuid);
        if (u == null) return UNKNOWN_USER;
        short id;
        try {
            id = Short.parseShort(idText);
        } catch (RuntimeException e) {
            return UNKNOWN_ITEM;
        }
        JsonObject item = item(type, id);
        if (item == null) return UNKNOWN_ITEM;
        if (item.has("nonbuyable") && item.get("nonbuyable").getAsBoolean()) return NOT_BUYABLE;
        int price = item.get("price").getAsInt();
        if (price == 0) return OWNED; // free items belong to everyone
        for (Property p : u.propertyList)
            if (p.type.equals(type) && Short.parseShort(p.id) == id) return OWNED;
        if (u.coins < price) return NO_COINS;
        u.coins -= price;
        u.propertyList.add(new Property(Short.toString(id), type));
        return OK;
    }

    static synchronized int applyPurchase(String userId, String body) {
        User u = null;
        for (User c : USERS.values()) if (c.userId.equals(userId)) u = c;
        if (u == null) return UNKNOWN_USER;
        JsonObject t;
        try {
            t = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return BAD_REQUEST;
        }
        Integer coins = t.has("identifier") ? PRODUCTS.get(t.get("identifier").getAsString()) : null;
        if (coins == null) return UNKNOWN_ITEM;
        if (!t.has("purchaseTime") || t.has("reversalTime")) return NOT_PAID; // gdx-pay: reversed = not purchased
        if (t.has("orderId") && !APPLIED_ORDERS.add(t.get("orderId").getAsString())) return OWNED;
        u.coins += coins;
        u.isBuyer = true;
        return OK;
    }

    /** Credit of one finished game: record, coins and experience of the user with that wuid. */
    static synchronized void gameOver(String wuid, int score, int seconds) {
        User u = USERS.get(wuid);
        if (u == null) return; // guests keep nothing
        u.sessionsPlayed++;
        u.highScore = Math.max(u.highScore, score);
        u.totalPlayTimeSec += seconds;
        u.bestSurvivalTimeSec = Math.max(u.bestSurvivalTimeSec, seconds);
        u.coins += Math.max(25, score / 10);
        u.expOnLevel += 10 + Math.max(0, score) / 5;
        while (u.expOnLevel >= u.expToNext) {
            u.expOnLevel -= u.expToNext;
            u.level++;
            u.expToNext = expToNext(u.level);
        }
    }

    /** The three leader lists LeadersView shows, best first. */
    static synchronized JsonObject leaders() {
        JsonObject o = new JsonObject();
        o.add("byLevel", board(Comparator.<User>comparingInt(u -> u.level).thenComparingInt(u -> u.expOnLevel)));
        o.add("byHighScore", board(Comparator.comparingInt(u -> u.highScore)));
        o.add("byKillsAndHeadShots", board(Comparator.<User>comparingInt(u -> u.kills).thenComparingInt(u -> u.headShots)));
        return o;
    }

    private static JsonArray board(Comparator<User> order) {
        JsonArray a = new JsonArray();
        USERS.values().stream().sorted(order.reversed()).limit(100).forEach(u -> {
            JsonObject e = new JsonObject();
            e.addProperty("userId", u.userId);
            e.addProperty("username", u.username);
            e.addProperty("avatarUrl", u.avatarUrl);
            e.addProperty("level", u.level);
            e.addProperty("highScore", u.highScore);
            e.addProperty("kills", u.kills);
            e.addProperty("headShots", u.headShots);
            a.add(e);
        });
        return a;
    }

    private static synchronized String userJson(User u) {
        JsonObject o = new JsonObject();
        o.add("user_data", GSON.toJsonTree(u));
        return o.toString();
    }

    private static String code(int code) {
        return "{\"code\":" + code + "}";
    }

    /** The HTTPS routes of both gateway names. */
    static class Routes extends Handler.Abstract {
        @Override
        public boolean handle(Request req, Response res, Callback cb) throws Exception {
            String path = Request.getPathInContext(req);
            boolean get = "GET".equals(req.getMethod());
            Matcher m;
            if (get && (m = WUID.matcher(path)).matches()) {
                String wuid = m.group(1);
                if ("buyProperty".equals(m.group(2))) {
                    var query = Request.extractQueryParameters(req);
                    return json(res, cb, 200, code(buy(wuid, query.getValue("id"), query.getValue("type"))));
                }
                User u = login(wuid, "login".equals(m.group(2)));
                return u != null ? json(res, cb, 200, userJson(u))
                        : json(res, cb, 404, "{\"code\":" + UNKNOWN_USER + ",\"error\":\"unknown user\"}");
            }
            if (get && "/pub/leaders".equals(path))
                return json(res, cb, 200, leaders().toString());
            if ("POST".equals(req.getMethod()) && (m = APPLY.matcher(path)).matches())
                return json(res, cb, 200, code(applyPurchase(m.group(1), Content.Source.asString(req, StandardCharsets.UTF_8))));
            if (get && (m = FILE.matcher(path)).matches()) {
                String file = "avatar".equals(m.group(1)) ? "/stubs/pub/avatar/user.png" : "/stubs/pub/assets/" + m.group(2);
                try (InputStream in = StubServer.class.getResourceAsStream(file)) {
                    if (in != null)
                        return send(res, cb, 200, "png".equals(m.group(3)) ? "image/png" : "application/json", in.readAllBytes());
                }
            }
            return json(res, cb, 404, "{\"code\":" + UNKNOWN_ITEM + ",\"error\":\"not found\"}");
        }

        private static boolean json(Response res, Callback cb, int status, String body) {
            return send(res, cb, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        private static boolean send(Response res, Callback cb, int status, String type, byte[] body) {
            res.setStatus(status);
            res.getHeaders().put(HttpHeader.CONTENT_TYPE, type);
            res.write(true, ByteBuffer.wrap(body), cb);
            return true;
        }
    }

    /** One game connection: frames go to and from a GameSession. */
    public static class GameSocket implements Session.Listener.AutoDemanding {
        private final String mode;
        private final AtomicBoolean closed = new AtomicBoolean();
        private GameSession game;

        GameSocket(String mode) {
            this.mode = mode;
        }

        @Override
        public void onWebSocketOpen(Session session) {
            long opened = System.currentTimeMillis();
            game = new GameSession(mode, new GameSession.Out() {
                public void send(byte[] data) {
                    session.sendBinary(ByteBuffer.wrap(data), org.eclipse.jetty.websocket.api.Callback.NOOP);
                }

                public void close() {
                    session.close();
                }
            }, (wuid, score) -> gameOver(wuid, score, (int) ((System.currentTimeMillis() - opened) / 1000)));
        }

        @Override
        public void onWebSocketBinary(ByteBuffer payload, org.eclipse.jetty.websocket.api.Callback callback) {
            byte[] data = new byte[payload.remaining()];
            payload.get(data);
            callback.succeed();
            game.onBinary(data);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason, org.eclipse.jetty.websocket.api.Callback callback) {
            callback.succeed();
            end();
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            end();
        }

        private void end() {
            if (game != null && closed.compareAndSet(false, true)) game.onClose();
        }
    }
}
