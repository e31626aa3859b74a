/*
 * Stand-in for the monetization SDK's campaign server (com.vv.monetizationsdk), which cannot be
 * reached from this build. It listens on 127.0.0.1 only and
 *  - accepts the campaign log sync posts (POST /api/sync_post and /api/games/sync_spinner, form
 *    fields as AppDataSynchronizer sends them) and answers in the JSON form it parses: status,
 *    continue (false for a stopped campaign), invalid, data{userbalance, user_level, ...};
 *  - serves campaign media for the downloaders: GET /media/<name>.
 * Point the SDK at it with -Dsmartcenter.campaign.server=http://127.0.0.1:<port>.
 * Run on its own: java com.welderia.standins.campaign.CampaignServer [port]
 */
package com.welderia.standins.campaign;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CampaignServer {
    private final HttpServer server;

    /** Every sync post's form fields, oldest first. */
    public final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<>());
    /** Campaign ids answered with "continue": false. */
    public final Set<String> stoppedCampaigns = ConcurrentHashMap.newKeySet();
    /** Log ids (ring_log_id) answered with "invalid": true. */
    public final Set<String> invalidLogs = ConcurrentHashMap.newKeySet();
    /** Media bodies by name; a name not put here is served a small generated body. */
    public final Map<String, byte[]> media = new ConcurrentHashMap<>();

    /** The user's account: each accepted log adds its campaign_price to the balance and 10 experience points. */
    public volatile int userBalance = 0;
    public volatile int userLevel = 11;
    public volatile int userExpPts = 0;
    public volatile int userPrevLevelExpPts = 0;
    public volatile int userNextLevelExpPts = 2000;
    public volatile int userNext2LevelExpPts = 4200;

    /** Starts listening on 127.0.0.1:port (0: any free port). */
    public CampaignServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::sync);
        server.createContext("/media/", this::media);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for smartcenter.campaign.server. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private void sync(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        posts.add(form);
        String campaignId = form.get("campaign_id");
        String json;
        if (campaignId == null || campaignId.isEmpty()) {
            json = "{\"status\":\"error\",\"message\":\"campaign_id is required\"}";
        } else {
            synchronized (this) {
                try {
                    userBalance += Integer.parseInt(form.getOrDefault("campaign_price", "0"));
                } catch (NumberFormatException ignored) {
                    // a price that is not a whole number adds nothing
                }
                userExpPts += 10;
            }
            json = "{\"status\":\"success\",\"continue\":" + !stoppedCampaigns.contains(campaignId)
                    + ",\"invalid\":" + invalidLogs.contains(form.get("ring_log_id")) + ",\"expPenalty\":0"
                    + ",\"data\":{\"userbalance\":" + userBalance + ",\"user_level\":" + userLevel
                    + ",\"user_exp_pts\":" + userExpPts + ",\"user_prev_level_exp_pts\":" + userPrevLevelExpPts
                    + ",\"user_next_level_exp_pts\":" + userNextLevelExpPts
                    + ",\"user_next2_level_exp_pts\":" + userNext2LevelExpPts + "}}";
        }
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void media(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        byte[] body = media.get(name);
        if (body == null) {
            body = ("campaign media: " + name + "\n").getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, "application/octet-stream", body);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        CampaignServer server = new CampaignServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Campaign server stand-in: -Dsmartcenter.campaign.server=" + server.url());
    }
}
