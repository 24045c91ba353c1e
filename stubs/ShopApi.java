/*
 * Stand-in for the shop's HTTP API and image host (Config.apiHost, Config.imgHost), which can't be
 * had here. It answers the calls that the live room makes, from the shows, goods and users in
 * stubs/shop.json, keeping praise counts, statuses and follows in memory, and serves the
 * placeholder images in stubs/img/ under /img/.
 * Start: bash stubs/shop-api [port]   (port 8765 is where Config points)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopApi {

    /** onlineShowHistoryId → show record; historyId → goods; token → {"follows": [anchor ids]} */
    public final JSONObject shows, goods, users;
    private final Path images;
    private HttpServer server;

    public ShopApi(String dir) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dir, "shop.json")), StandardCharsets.UTF_8));
        shows = data.getJSONObject("shows");
        goods = data.getJSONObject("goods");
        users = data.getJSONObject("users");
        images = Paths.get(dir, "img");
    }

    public ShopApi start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized boolean follows(String token, String anchorId) throws JSONException {
        JSONArray follows = users.getJSONObject(token).getJSONArray("follows");
        for (int i = 0; i < follows.length(); i++) {
            if (follows.getString(i).equals(anchorId)) return true;
        }
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer;
        int status = 200;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("/img/")) {
                Path file = images.resolve(path.substring(5)).normalize();
                if (file.startsWith(images) && Files.isRegularFile(file)) {
                    answer = Files.readAllBytes(file);
                    type = "image/png";
                } else {
                    status = 404;
                    answer = failure("no such image").toString().getBytes(StandardCharsets.UTF_8);
                }
            } else {
                JSONObject json = answer(path, query(exchange.getRequestURI().getRawQuery()));
                if (json == null) {
                    status = 404;
                    json = failure("no such call");
                }
                answer = json.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 500;
            answer = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> query) throws JSONException {
        JSONObject show = shows.optJSONObject(String.valueOf(query.get("onlineShowHistoryId")));
        JSONObject user = users.optJSONObject(String.valueOf(query.get("token")));
        switch (path) {
            case "/onlineShowRecordAPI/anon/onlineShowRecordView":
                return show == null ? failure("no such show") : body("data", show);
            case "/onlineShowRecordAPI/anon/relationGoodsAnchorList":
                JSONArray list = goods.optJSONArray(String.valueOf(query.get("historyId")));
                return body("data", list == null ? new JSONArray() : list);
            case "/onlineShowRecordAPI/auth/praise":
                if (user == null) return failure("not signed in");
                if (show == null) return failure("no such show");
                show.put("praiseTime", show.getInt("praiseTime") + 1);
                return body("praise", show.getInt("praiseTime"));
            case "/shop/shop/auth/followShop":
            case "/shop/shop/auth/cancelFollow":
                if (user == null) return failure("not signed in");
                String id = query.get("id");
                JSONArray follows = user.getJSONArray("follows");
                for (int i = follows.length() - 1; i >= 0; i--) {
                    if (follows.getString(i).equals(id)) follows.remove(i);
                }
                if (path.endsWith("followShop")) follows.put(id);
                return new JSONObject().put("success", true);
            default:
                return null;
        }
    }

    private static JSONObject body(String key, Object value) throws JSONException {
        return new JSONObject().put("success", true).put("body", new JSONObject().put(key, value));
    }

    private static JSONObject failure(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new ShopApi(Paths.get("stubs").toString()).start(port);
        System.out.println("shop API stand-in on http://127.0.0.1:" + port);
    }
}
