/*
 * Stand-in for the EPG server: the programme guide service that the app's data.eyeq_api client
 * (GNBase, EyeqUtil, TVProgramFetch) talks to. It listens on 127.0.0.1 only and answers from its
 * own small channel, programme and cast data, with programmes placed around the current time:
 *   GET /register                             {"USER_ID": "..."}
 *   GET /channels?user=U&name=N&name=...      {"CHANNELS": [{"NAME","GN_ID","LOGO","WIDTH","HEIGHT","V_ID"}]}
 *   GET /programs?user=U&gn_id=G&gn_id=...    {"PROGRAMS": [{"GN_ID","TVCHANNEL_GN_ID","TITLE","TITLE_SUB",
 *                                              "URL_IMAGE","START","END","RANK","LISTING","DATE_PRODUCTIONEND",
 *                                              "IPGCATEGORY_L1_ID","IPGCATEGORY_L2_ID"}]}  (START/END: ms)
 *   GET /program?user=U&gn_id=P               {"CAST": [{"NAME","CONTRIBUTION","PICTURE_URL"}]}
 *   GET /img/<name>.png                       a small solid-colour PNG (logos, thumbnails, photos)
 * Every channel name asked for is known: its id and schedule follow from the name.
 * Start: EpgStandIn.start(port) (0 = any free port), then point the app at it with the Java system
 * property smartcenter.epg.url = baseUrl(); stop(). On its own: java com.welderia.standins.epg.EpgStandIn [port]
 */
package com.welderia.standins.epg;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public final class EpgStandIn {
    /** title, subtitle, category ids L1, L2, minutes, listing, production year, cast ("name:part|...") */
    private static final String[][] SHOWS = {
            {"Evening News", "The day's headlines", "3", "", "30", "", "", "Anna Berg:Presenter"},
            {"City Lights", "A detective in a sleepless city", "2", "9", "60", "Season 2 Episode 4", "2021", "Mark Dale:Detective Reed|Sara Holt:Captain Lane"},
            {"The Long Road", "A family drive across the country", "1", "10", "120", "", "2019", "Tom Avery:Jack|Lena Price:Mia|Ben Cole:Sam"},
            {"Match Day", "Football, live", "4", "", "90", "", "", "Chris Ward:Commentator"},
            {"Deep Blue", "Life in the oceans", "6", "", "60", "Episode 3", "2020", "Ruth Mills:Narrator"},
            {"Cartoon Corner", "Cartoons for children", "5", "10", "30", "", "", "Pip Lane:Voice of Max"},
            {"Top Tunes", "This week's chart", "7", "8", "60", "", "", "Dee Hart:Host"},
            {"Quiz Night", "Questions for everyone", "8", "", "30", "", "", "Sam Reed:Host|Jo Finch:Co-host"},
    };
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    private final HttpServer server;

    private EpgStandIn(HttpServer server) {
        this.server = server;
    }

    public static EpgStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        EpgStandIn standIn = new EpgStandIn(server);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        EpgStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("EPG stand-in at " + standIn.baseUrl() + " (-Dsmartcenter.epg.url=" + standIn.baseUrl() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<String[]> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body;
        String type = "application/json";
        if (path.equals("/register")) {
            body = json("{\"USER_ID\":\"standin-user\"}");
        } else if (path.equals("/channels")) {
            body = json(channels(values(query, "name")));
        } else if (path.equals("/programs")) {
            body = json(programs(values(query, "gn_id"), System.currentTimeMillis()));
        } else if (path.equals("/program") && !values(query, "gn_id").isEmpty()) {
            body = json(cast(values(query, "gn_id").get(0)));
        } else if (path.startsWith("/img/") && path.endsWith(".png")) {
            body = png(path.hashCode());
            type = "image/png";
        } else {
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String channels(List<String> names) {
        StringBuilder out = new StringBuilder("{\"CHANNELS\":[");
        for (String name : names) {
            String gnId = "CH" + Integer.toHexString(name.hashCode());
            if (out.charAt(out.length() - 1) == '}') out.append(',');
            out.append('{');
            field(out, "NAME", name).append(',');
            field(out, "GN_ID", gnId).append(',');
            field(out, "LOGO", baseUrl() + "/img/" + gnId + ".png").append(',');
            field(out, "WIDTH", "80").append(',');
            field(out, "HEIGHT", "60").append(',');
            field(out, "V_ID", gnId).append('}');
        }
        return out.append("]}").toString();
    }

    /** each channel's shows in turn, from yesterday's start (UTC) on; those from 2 h ago to 24 h ahead */
    private String programs(List<String> channelIds, long now) {
        StringBuilder out = new StringBuilder("{\"PROGRAMS\":[");
        for (String channel : channelIds) {
            int show = Math.floorMod(channel.hashCode(), SHOWS.length);
            for (long start = now / DAY * DAY - DAY; start < now + DAY; show = (show + 1) % SHOWS.length) {
                String[] s = SHOWS[show];
                long end = start + Long.parseLong(s[4]) * MINUTE;
                if (end > now - 2 * HOUR) {
                    if (out.charAt(out.length() - 1) == '}') out.append(',');
                    out.append('{');
                    String id = channel + "-" + start / MINUTE + "-" + show;
                    field(out, "GN_ID", id).append(',');
                    field(out, "TVCHANNEL_GN_ID", channel).append(',');
                    field(out, "TITLE", s[0]).append(',');
                    field(out, "TITLE_SUB", s[1]).append(',');
                    field(out, "URL_IMAGE", baseUrl() + "/img/show" + show + ".png").append(',');
                    out.append("\"START\":").append(start).append(",\"END\":").append(end)
                            .append(",\"RANK\":").append(Math.floorMod(id.hashCode(), 100)).append(',');
                    field(out, "LISTING", s[5]).append(',');
                    field(out, "DATE_PRODUCTIONEND", s[6]).append(',');
                    field(out, "IPGCATEGORY_L1_ID", s[2]).append(',');
                    field(out, "IPGCATEGORY_L2_ID", s[3]).append('}');
                }
                start = end;
            }
        }
        return out.append("]}").toString();
    }

    /** programme ids end with "-<show>"; null (404) for others */
    private String cast(String programId) {
        int show;
        try {
            show = Integer.parseInt(programId.substring(programId.lastIndexOf('-') + 1));
        } catch (NumberFormatException e) {
            return null;
        }
        if (show < 0 || show >= SHOWS.length) return null;
        StringBuilder out = new StringBuilder("{\"CAST\":[");
        for (String person : SHOWS[show][7].split("\\|")) {
            String[] namePart = person.split(":");
            if (out.charAt(out.length() - 1) == '}') out.append(',');
            out.append('{');
            field(out, "NAME", namePart[0]).append(',');
            field(out, "CONTRIBUTION", namePart[1]).append(',');
            field(out, "PICTURE_URL", baseUrl() + "/img/p" + Integer.toHexString(namePart[0].hashCode()) + ".png").append('}');
        }
        return out.append("]}").toString();
    }

    private static StringBuilder field(StringBuilder out, String key, String value) {
        out.append('"').append(key).append("\":\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\');
            out.append(c);
        }
        return out.append('"');
    }

    private static byte[] json(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /** 80 x 60, one colour picked by seed */
    private static byte[] png(int seed) throws IOException {
        BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor(Math.floorMod(seed, 360) / 360f, 0.45f, 0.8f);
        for (int x = 0; x < 80; x++) for (int y = 0; y < 60; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static List<String[]> query(String raw) {
        List<String[]> pairs = new ArrayList<>();
        if (raw == null) return pairs;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) pairs.add(new String[]{decode(pair.substring(0, eq)), decode(pair.substring(eq + 1))});
        }
        return pairs;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static List<String> values(List<String[]> query, String key) {
        List<String> values = new ArrayList<>();
        for (String[] pair : query) if (pair[0].equals(key)) values.add(pair[1]);
        return values;
    }
}
