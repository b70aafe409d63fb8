package com.prilarel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game platform's backend (a game's server is not rebuilt here): an HTTP server
 * on 127.0.0.1:4000, the "local" location of fv_config.xml, answering JSON computed from each
 * request. The goods come from stubs/host/goods.json.
 */
public class GameServer {
    public static final List<Map<String, String>> activityReports = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static HttpServer server;
    private static final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private static final AtomicLong orderCounter = new AtomicLong();

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 4000), 0);
        server.createContext("/", GameServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] body;
        try {
            body = answer(path, query, form).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Decodes a query string or a form body, "a=1&b=2". */
    private static Map<String, String> parse(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static JSONObject answer(String path, Map<String, String> query, Map<String, String> form) throws JSONException, IOException {
        JSONObject result = new JSONObject().put("success", true);
        switch (path) {
            case "/api/client/get_app_config":
                String goods = new String(Files.readAllBytes(Paths.get("stubs/host/goods.json")), StandardCharsets.UTF_8);
                return result.put("client_id", query.get("client_id"))
                        .put("use_custom_iap", false)
                        .put("goods", new JSONObject(goods));
            case "/api/auth/bind_token":
                String sdk = query.get("sdk");
                String sdkUserId = query.get(sdk + "_user_id");
                if (sdkUserId == null || sdkUserId.isEmpty()) {
                    return result.put("success", false).put("message", "no " + sdk + " user");
                }
                String nickName = query.get(sdk + "_miliaoNick");
                JSONObject session = new JSONObject()
                        .put("user_id", sdk + "-" + sdkUserId)
                        .put("sdk", sdk)
                        .put("nick_name", nickName == null ? sdkUserId : nickName)
                        .put("is_anonymous", false);
                return openSession(session);
            case "/api/auth/update_token":
                JSONObject known = sessions.get(String.valueOf(query.get("user_id")));
                if (known == null || !known.getString("access_token").equals(query.get("access_token"))) {
                    return result.put("success", false).put("message", "unknown session");
                }
                return openSession(new JSONObject(known.toString()));
            case "/api/sdkpay/add_channel_order/":
                String productId = query.get("product_id");
                if (productId == null || productId.isEmpty()) {
                    return result.put("success", false).put("message", "product_id is required");
                }
                return result.put("order_id", "order-" + orderCounter.incrementAndGet())
                        .put("product_id", productId)
                        .put("cp_order_id", query.get("cp_order_id"));
            case "/api/stat/report_activity":
                activityReports.add(query);
                return result;
            default:
                return result.put("path", path).put("query", new JSONObject(query)).put("form", new JSONObject(form));
        }
    }

    /** Gives the session a fresh token valid for two hours and remembers it for update_token. */
    private static JSONObject openSession(JSONObject session) throws JSONException {
        long now = System.currentTimeMillis() / 1000L;
        session.put("success", true)
                .put("access_token", UUID.randomUUID().toString())
                .put("expires_at", now + 7200)
                .put("last_login_at", now);
        sessions.put(session.getString("user_id"), session);
        return session;
    }
}
