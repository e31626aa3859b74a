// Stand-in for the apps server the app names (https://apps.example and https://portal.example,
// /allow/ws/vrservice.ashx?mac=<TV MAC>), which lists the apps a TV offers. It listens on
// 127.0.0.1 only and serves a small fixed app list:
//   GET /allow/ws/vrservice.ashx?mac=...  the XML form (<Applications> with id, name, url, logo_url)
//   GET /appData                          the JSON form ({"appData":[{id, name, url, logo}]})
//   GET /logo/<id>.png                    a small solid PNG as each app's logo
// Point the app at it with the system property smartcenter.apps.url=http://127.0.0.1:<port>.
// Run on its own: java stubs/hosts/com/welderia/standins/apps/AppsServer.java [port]
package com.welderia.standins.apps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class AppsServer {
    /** The app names served, in order; each app's id is its index + 1. */
    public static final String[] APP_NAMES = {
        "Video Club", "Music Box", "News Today", "Weather", "Game Room", "Radio", "Sports Live", "Kids Corner", "Photo Album"
    };

    /** Every request path (with its query) the server got, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AppsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/allow/ws/vrservice.ashx", ex -> answer(ex, "text/xml", xml().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/appData", ex -> answer(ex, "application/json", json().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/logo/", ex -> answer(ex, "image/png", logo(ex.getRequestURI().getPath())));
    }

    public AppsServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for smartcenter.apps.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The url the TV is told to open for the app with this id. */
    public String appUrl(int id) {
        return baseUrl() + "/app/" + id;
    }

    private String logoUrl(int id) {
        return baseUrl() + "/logo/" + id + ".png";
    }

    private String xml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n");
        for (int i = 0; i < APP_NAMES.length; i++) {
            int id = i + 1;
            sb.append("  <Applications><id>").append(id).append("</id><name>").append(APP_NAMES[i])
                .append("</name><url>").append(appUrl(id)).append("</url><logo_url>").append(logoUrl(id))
                .append("</logo_url></Applications>\n");
        }
        return sb.append("</root>\n").toString();
    }

    private String json() {
        StringBuilder sb = new StringBuilder("{\"appData\":[");
        for (int i = 0; i < APP_NAMES.length; i++) {
            int id = i + 1;
            if (i > 0) sb.append(',');
            sb.append("{\"id\":").append(id).append(",\"name\":\"").append(APP_NAMES[i]).append("\",\"url\":\"")
                .append(appUrl(id)).append("\",\"logo\":\"").append(logoUrl(id)).append("\"}");
        }
        return sb.append("]}").toString();
    }

    private static byte[] logo(String path) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void answer(HttpExchange ex, String type, byte[] body) throws IOException {
        requests.add(ex.getRequestURI().toString());
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        AppsServer server = new AppsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089).start();
        System.out.println("Apps server stand-in on " + server.baseUrl()
            + " (XML: /allow/ws/vrservice.ashx?mac=..., JSON: /appData)");
    }
}
