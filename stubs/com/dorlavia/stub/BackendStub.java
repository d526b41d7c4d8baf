/*
 * Stand-in for the game's back end (api.dorlavia.com and storage-api.dorlavia.com), which this
 * machine cannot reach: a small HTTP server on the JDK's com.sun.net.httpserver that keeps its
 * state in memory and answers the library's calls as they post them. It is no copy of the real
 * server, only what lets the library's calls run.
 *
 * Run: java stubs/com/dorlavia/stub/BackendStub.java PORT SERVICE_KEY SECRET_KEY
 */
package com.dorlavia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendStub {
    /** The posted fields that each path signs between the user ID and ts. */
    private static final Map<String, String[]> SIGNED = new HashMap<>();

    static {
        SIGNED.put("/v4/ranking/season", new String[]{"uid"});
        SIGNED.put("/v4/ranking/record", new String[]{"uid", "score"});
        SIGNED.put("/v4/ranking/order", new String[]{"uid"});
        SIGNED.put("/v4/ranking/personal", new String[]{"uid"});
        SIGNED.put("/v4/postbox/item", new String[]{});
        SIGNED.put("/v4/postbox/item_send", new String[]{"item_code"});
        SIGNED.put("/v4/postbox/item_send_friend", new String[]{"friend_uuid", "item_code"});
        SIGNED.put("/v4/postbox/item_use", new String[]{"uid"});
        SIGNED.put("/v4/postbox/multi_item_use", new String[]{});
        SIGNED.put("/v4/postbox/clear", new String[]{});
        SIGNED.put("/v4/postbox/subscription_register", new String[]{"product_uid"});
        SIGNED.put("/v4/postbox/subscription_cancel", new String[]{"product_uid"});
        SIGNED.put("/v3/storage/save", new String[]{"skey"});
        SIGNED.put("/v3/storage/load", new String[]{"skey"});
    }

    private final String serviceKey;
    private final String secretKey;
    private final HttpServer server;
    private long nextItemUid = 1;
    /** app ID, then board uid: the board's season and its entries by user. */
    private final Map<String, Map<String, Integer>> seasons = new HashMap<>();
    private final Map<String, Map<String, Map<String, Map<String, Object>>>> boards = new HashMap<>();
    /** app ID and user: postbox items by uid, subscriptions, storage. */
    private final Map<String, Map<String, Map<String, Object>>> postboxes = new HashMap<>();
    private final Map<String, Map<String, Long>> subscriptions = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> storages = new HashMap<>();

    public BackendStub(int port, String serviceKey, String secretKey) throws IOException {
        this.serviceKey = serviceKey;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("back end stand-in on http://127.0.0.1:" + stub.port());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String appID = exchange.getRequestHeaders().getFirst("App-ID");
        String user = exchange.getRequestHeaders().getFirst("Unique-User-ID");
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String[] signed = SIGNED.get(path);
        if (signed == null) {
            reply(exchange, 404, "{\"message\":\"no such path\"}");
            return;
        }
        StringBuilder data = new StringBuilder(appID + serviceKey + user);
        for (String field : signed) {
            data.append(form.get(field));
        }
        data.append(form.get("ts"));
        if (!sign(data.toString()).equals(form.get("hash"))) {
            reply(exchange, 401, "{\"message\":\"hash mismatch\"}");
            return;
        }
        try {
            Object value = answer(path, appID, user, form);
            reply(exchange, 200, json(object("value", value)));
        } catch (IllegalArgumentException e) {
            reply(exchange, e instanceof NumberFormatException ? 400 : 404,
                    json(object("message", e.getMessage())));
        }
    }

    private Object answer(String path, String appID, String user, Map<String, String> form) {
        String owner = appID + "\n" + user;
        Map<String, Integer> appSeasons = seasons.computeIfAbsent(appID, k -> new HashMap<>());
        Map<String, Map<String, Map<String, Object>>> appBoards = boards.computeIfAbsent(appID, k -> new HashMap<>());
        Map<String, Map<String, Object>> postbox = postboxes.computeIfAbsent(owner, k -> new LinkedHashMap<>());
        Map<String, Map<String, Object>> storage = storages.computeIfAbsent(owner, k -> new HashMap<>());
        Map<String, Long> products = subscriptions.computeIfAbsent(owner, k -> new HashMap<>());
        String uid = form.get("uid");
        switch (path) {
            case "/v4/ranking/season":
                return object("uid", uid, "season", appSeasons.computeIfAbsent(uid, k -> 1));
            case "/v4/ranking/record": {
                long score = Long.parseLong(form.get("score"));
                appSeasons.computeIfAbsent(uid, k -> 1);
                Map<String, Map<String, Object>> board = appBoards.computeIfAbsent(uid, k -> new HashMap<>());
                Map<String, Object> entry = board.get(user);
                if (entry == null || (Long) entry.get("score") < score) {
                    board.put(user, object("unique_user_id", user, "score", score,
                            "player_data", form.get("player_data")));
                }
                return object("uid", uid, "score", board.get(user).get("score"));
            }
            case "/v4/ranking/order": {
                int limit = Integer.parseInt(form.get("limit"));
                List<Map<String, Object>> order = ranked(appSeasons, appBoards, uid, form.get("season"));
                return order.subList(0, Math.min(limit, order.size()));
            }
            case "/v4/ranking/personal":
                for (Map<String, Object> entry : ranked(appSeasons, appBoards, uid, form.get("season"))) {
                    if (user.equals(entry.get("unique_user_id"))) {
                        return entry;
                    }
                }
                throw new IllegalArgumentException("no ranking entry");
            case "/v4/postbox/item":
                return new ArrayList<>(postbox.values());
            case "/v4/postbox/item_send":
            case "/v4/postbox/item_send_friend": {
                String to = path.endsWith("friend") ? appID + "\n" + form.get("friend_uuid") : owner;
                Map<String, Object> item = object("uid", String.valueOf(nextItemUid++),
                        "item_code", form.get("item_code"),
                        "item_count", Integer.parseInt(form.get("item_count")),
                        "item_message", form.get("item_message"),
                        "expire_day", Integer.parseInt(form.get("item_expire_day")));
                postboxes.computeIfAbsent(to, k -> new LinkedHashMap<>()).put((String) item.get("uid"), item);
                return item;
            }
            case "/v4/postbox/item_use": {
                Map<String, Object> item = take(postbox, new String[]{uid}).get(0);
                Map<String, Object> used = new LinkedHashMap<>(item);
                used.put("hash", sign(appID + serviceKey + user + uid + item.get("item_code")));
                return used;
            }
            case "/v4/postbox/multi_item_use":
                return object("items", take(postbox, form.get("uids").split(",")),
                        "hash", sign(appID + serviceKey + user));
            case "/v4/postbox/clear": {
                int cleared = postbox.size();
                postbox.clear();
                return cleared;
            }
            case "/v4/postbox/subscription_register":
                products.put(form.get("product_uid"), Long.parseLong(form.get("offset")));
                return object("product_uid", form.get("product_uid"), "offset", products.get(form.get("product_uid")));
            case "/v4/postbox/subscription_cancel":
                if (products.remove(form.get("product_uid")) == null) {
                    throw new IllegalArgumentException("no such subscription");
                }
                return object("product_uid", form.get("product_uid"));
            case "/v3/storage/save":
                storage.put(form.get("skey"), object("skey", form.get("skey"), "svalue", form.get("svalue"),
                        "private", form.get("private")));
                return object("skey", form.get("skey"));
            default: { // /v3/storage/load
                Map<String, Object> saved = storage.get(form.get("skey"));
                if (saved == null) {
                    throw new IllegalArgumentException("no such key");
                }
                Map<String, Object> loaded = new LinkedHashMap<>(saved);
                loaded.put("hash", sign(appID + serviceKey + user));
                return loaded;
            }
        }
    }

    /** The board's entries, best first, each with its rank; none for a season other than the board's. */
    private static List<Map<String, Object>> ranked(Map<String, Integer> appSeasons,
            Map<String, Map<String, Map<String, Object>>> appBoards, String uid, String season) {
        List<Map<String, Object>> order = new ArrayList<>();
        if (season != null && !season.equals(String.valueOf(appSeasons.get(uid)))) {
            return order;
        }
        for (Map<String, Object> entry : appBoards.getOrDefault(uid, new HashMap<>()).values()) {
            order.add(new LinkedHashMap<>(entry));
        }
        order.sort((a, b) -> Long.compare((Long) b.get("score"), (Long) a.get("score")));
        for (int i = 0; i < order.size(); i++) {
            order.get(i).put("rank", i + 1);
        }
        return order;
    }

    /** Removes the items with these uids, or none when one of them is unknown. */
    private static List<Map<String, Object>> take(Map<String, Map<String, Object>> postbox, String[] uids) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (String uid : uids) {
            if (!postbox.containsKey(uid)) {
                throw new IllegalArgumentException("no such item: " + uid);
            }
            items.add(postbox.get(uid));
        }
        for (String uid : uids) {
            postbox.remove(uid);
        }
        return items;
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(member.getKey())).append(':')
                        .append(json(member.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof Collection) {
            StringBuilder out = new StringBuilder("[");
            for (Object element : (Collection<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(element));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
