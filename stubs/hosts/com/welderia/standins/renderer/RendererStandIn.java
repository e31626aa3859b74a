/*
 * Stand-in for the TV's DLNA media renderer (a UPnP MediaRenderer:1 device), for runs and tests.
 * It answers SSDP M-SEARCH on 127.0.0.1, serves its device description, answers the AVTransport
 * and RenderingControl SOAP actions, fetches the media URL it is told to play (as a TV would) and
 * reports its transport state, position and volume. It listens on 127.0.0.1 only.
 * The app finds it when the system property smartcenter.dlna.ssdp is "127.0.0.1:<ssdpPort()>".
 * Run on its own: java com.welderia.standins.renderer.RendererStandIn [ssdpPort, default 1900]
 */
package com.welderia.standins.renderer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RendererStandIn implements Closeable {
    public static final String UDN = "uuid:0f1e2d3c-standin-renderer";
    public static final String FRIENDLY_NAME = "Stand-in TV renderer";
    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    /** One media fetch the renderer made: the URL, the HTTP status, the Content-Type and the body. */
    public static final class Fetch {
        public final String url;
        public final int status;
        public final String contentType;
        public final byte[] body;

        Fetch(String url, int status, String contentType, byte[] body) {
            this.url = url;
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final DatagramSocket ssdp;
    private final ServerSocket http;
    private final List<String> actions = new ArrayList<>();
    private final List<Fetch> fetches = new ArrayList<>();
    private String state = "NO_MEDIA_PRESENT";
    private String uri = "";
    private String metadata = "";
    private long durationSeconds;
    private long elapsedMillis;
    private long playingSince;
    private int volume = 20;

    /** ssdpPort 0 takes any free port; the HTTP port is always a free one. */
    public RendererStandIn(int ssdpPort) throws IOException {
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, ssdpPort));
        http = new ServerSocket(0, 50, loopback);
        daemon(this::answerSearches);
        daemon(this::acceptHttp);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        RendererStandIn renderer = new RendererStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 1900);
        System.out.println("Renderer stand-in: SSDP 127.0.0.1:" + renderer.ssdpPort() + ", description " + renderer.descriptionUrl());
        Thread.currentThread().join();
    }

    public int ssdpPort() {
        return ssdp.getLocalPort();
    }

    public String descriptionUrl() {
        return "http://127.0.0.1:" + http.getLocalPort() + "/description.xml";
    }

    /** The transport state: NO_MEDIA_PRESENT, STOPPED, PLAYING or PAUSED_PLAYBACK. */
    public synchronized String state() {
        settle();
        return state;
    }

    public synchronized int volume() {
        return volume;
    }

    /** The URI last given by SetAVTransportURI. */
    public synchronized String currentUri() {
        return uri;
    }

    /** Every action received, in order, e.g. "SetAVTransportURI", "Play", "SetVolume". */
    public synchronized List<String> actions() {
        return new ArrayList<>(actions);
    }

    /** Every media fetch made, in order. */
    public synchronized List<Fetch> fetches() {
        return new ArrayList<>(fetches);
    }

    /** What the TV's own keys do to the renderer (BUTTON_PLAY, BUTTON_PAUSE, BUTTON_STOP). */
    public synchronized void pause() {
        settle();
        if (state.equals("PLAYING")) {
            elapsedMillis += System.currentTimeMillis() - playingSince;
            state = "PAUSED_PLAYBACK";
        }
    }

    public synchronized void resume() {
        if (state.equals("PAUSED_PLAYBACK")) {
            playingSince = System.currentTimeMillis();
            state = "PLAYING";
        }
    }

    public synchronized void stop() {
        if (!uri.isEmpty()) state = "STOPPED";
        elapsedMillis = 0;
    }

    @Override
    public void close() {
        ssdp.close();
        try {
            http.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "RendererStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /** Seconds played so far; a track with a known duration stops at its end. */
    private long elapsedSeconds() {
        long millis = elapsedMillis + (state.equals("PLAYING") ? System.currentTimeMillis() - playingSince : 0);
        return millis / 1000;
    }

    private void settle() {
        if (state.equals("PLAYING") && durationSeconds > 0 && elapsedSeconds() >= durationSeconds) {
            state = "STOPPED";
            elapsedMillis = 0;
        }
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String request = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(request);
                if (!request.startsWith("M-SEARCH") || !st.find()) continue;
                String target = st.group(1);
                // A UPnP device also answers a search for its own uuid or its service types, but
                // this one answers only these three targets.
                if (!target.equals(RENDERER) && !target.equals("ssdp:all") && !target.equals("upnp:rootdevice")) continue;
                // For ssdp:all, a UPnP device sends one reply per root, uuid, device and service
                // target; this sends a single reply that echoes ssdp:all as its ST.
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + descriptionUrl()
                        + "\r\nSERVER: StandIn/1.0 UPnP/1.0 Renderer/1.0\r\nST: " + target + "\r\nUSN: " + UDN + "::" + target
                        + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (ssdp.isClosed()) return;
            }
        }
    }

    private void acceptHttp() {
        while (!http.isClosed()) {
            try {
                Socket socket = http.accept();
                daemon(() -> answerHttp(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answerHttp(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String head = readHead(in);
            Matcher length = Pattern.compile("(?im)^Content-Length:\\s*(\\d+)").matcher(head);
            byte[] body = in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
            String path = head.split(" ")[1];
            OutputStream out = s.getOutputStream();
            // Only the description is served, so the SCPD and event URLs it lists answer 404, and
            // event subscriptions are not supported, unlike a UPnP device.
            if (head.startsWith("GET") && path.equals("/description.xml")) {
                respond(out, 200, "OK", description());
                return;
            }
            Matcher soapAction = Pattern.compile("(?im)^SOAPACTION:\\s*\"?[^#]*#(\\w+)").matcher(head);
            if (!head.startsWith("POST") || !soapAction.find()) {
                respond(out, 404, "Not Found", "");
                return;
            }
            String action = soapAction.group(1);
            // The action is carried out whatever the path, so a Play posted to the
            // RenderingControl URL is performed; only the response's service namespace changes.
            String service = path.startsWith("/AVTransport") ? AV_TRANSPORT : RENDERING_CONTROL;
            String request = new String(body, StandardCharsets.UTF_8);
            Map<String, String> output;
            try {
                output = perform(action, request);
            } catch (UpnpError e) {
                respond(out, 500, "Internal Server Error", envelope("<s:Fault><faultcode>s:Client</faultcode>"
                        + "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                        + "<errorCode>" + e.code + "</errorCode><errorDescription>" + e.getMessage()
                        + "</errorDescription></UPnPError></detail></s:Fault>"));
                return;
            }
            StringBuilder xml = new StringBuilder("<u:" + action + "Response xmlns:u=\"" + service + "\">");
            for (Map.Entry<String, String> e : output.entrySet()) {
                xml.append('<').append(e.getKey()).append('>').append(escape(e.getValue())).append("</").append(e.getKey()).append('>');
            }
            respond(out, 200, "OK", envelope(xml.append("</u:").append(action).append("Response>").toString()));
        } catch (IOException | RuntimeException e) {
            System.err.println("Renderer stand-in: " + e);
        }
    }

    private static final class UpnpError extends Exception {
        final int code;

        UpnpError(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private Map<String, String> perform(String action, String request) throws UpnpError {
        Map<String, String> out = new LinkedHashMap<>();
        String fetchUri = null;
        synchronized (this) {
            actions.add(action);
            settle();
            // The InstanceID argument is never read, whereas a UPnP renderer answers an unknown
            // InstanceID with error 718.
            switch (action) {
                case "SetAVTransportURI":
                    uri = argument(request, "CurrentURI");
                    metadata = argument(request, "CurrentURIMetaData");
                    Matcher duration = Pattern.compile("duration=\"(\\d+):(\\d+):(\\d+)").matcher(metadata);
                    durationSeconds = duration.find() ? Long.parseLong(duration.group(1)) * 3600
                            + Long.parseLong(duration.group(2)) * 60 + Long.parseLong(duration.group(3)) : 0;
                    state = "STOPPED";
                    elapsedMillis = 0;
                    return out;
                case "Play":
                    if (uri.isEmpty()) throw new UpnpError(701, "Transition not available");
                    if (state.equals("PAUSED_PLAYBACK")) {
                        resume();
                        return out;
                    }
                    if (state.equals("PLAYING")) return out;
                    // Unlike a renderer that streams, Play reads the whole media body before it
                    // answers, so the Play response can wait up to the fetch timeouts.
                    fetchUri = uri;
                    break;
                case "Pause":
                    if (!state.equals("PLAYING")) throw new UpnpError(701, "Transition not available");
                    pause();
                    return out;
                case "Stop":
                    stop();
                    return out;
                case "GetTransportInfo":
                    out.put("CurrentTransportState", state);
                    out.put("CurrentTransportStatus", "OK");
                    out.put("CurrentSpeed", "1");
                    return out;
                case "GetPositionInfo":
                    out.put("Track", uri.isEmpty() ? "0" : "1");
                    out.put("TrackDuration", time(durationSeconds));
                    out.put("TrackMetaData", metadata);
                    out.put("TrackURI", uri);
                    out.put("RelTime", time(elapsedSeconds()));
                    out.put("AbsTime", time(elapsedSeconds()));
                    out.put("RelCount", "2147483647");
                    out.put("AbsCount", "2147483647");
                    return out;
                case "GetMediaInfo":
                    out.put("NrTracks", uri.isEmpty() ? "0" : "1");
                    out.put("MediaDuration", time(durationSeconds));
                    out.put("CurrentURI", uri);
                    out.put("CurrentURIMetaData", metadata);
                    out.put("NextURI", "");
                    out.put("NextURIMetaData", "");
                    out.put("PlayMedium", "NETWORK");
                    out.put("RecordMedium", "NOT_IMPLEMENTED");
                    out.put("WriteStatus", "NOT_IMPLEMENTED");
                    return out;
                case "GetVolume":
                    out.put("CurrentVolume", String.valueOf(volume));
                    return out;
                case "SetVolume":
                    // Neither Channel nor the volume range is checked here. A DesiredVolume that
                    // is not a number throws out of perform, and the connection closes with no
                    // response instead of a UPnP error.
                    volume = Integer.parseInt(argument(request, "DesiredVolume"));
                    return out;
                default:
                    // Seek, GetDeviceCapabilities, GetTransportSettings and any other action that
                    // AVTransport:1 requires but this switch lacks get error 401 here.
                    throw new UpnpError(401, "Invalid Action");
            }
        }
        // Play: fetch the media as a renderer would, outside the lock.
        Fetch fetch = fetch(fetchUri);
        synchronized (this) {
            fetches.add(fetch);
            if (fetch.status != 200 && fetch.status != 206) throw new UpnpError(716, "Resource not found");
            if (fetchUri.equals(uri)) {
                state = "PLAYING";
                elapsedMillis = 0;
                playingSince = System.currentTimeMillis();
            }
        }
        return out;
    }

    private static Fetch fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            byte[] body = status < 400 ? readAll(connection.getInputStream()) : new byte[0];
            return new Fetch(url, status, connection.getContentType(), body);
        } catch (IOException e) {
            return new Fetch(url, -1, null, new byte[0]);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last4 = 0;
        for (int b; (b = in.read()) >= 0; ) {
            head.write(b);
            last4 = (last4 << 8) | b;
            if (last4 == 0x0d0a0d0a) break;
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static void respond(OutputStream out, int code, String reason, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: text/xml; charset=\"utf-8\"\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>" + RENDERER + "</deviceType><friendlyName>" + FRIENDLY_NAME + "</friendlyName>"
                + "<manufacturer>Stand-in</manufacturer><modelName>Renderer</modelName><UDN>" + UDN + "</UDN><serviceList>"
                + service(AV_TRANSPORT, "AVTransport") + service(RENDERING_CONTROL, "RenderingControl")
                + "</serviceList></device></root>";
    }

    private static String service(String type, String name) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + name + "</serviceId>"
                + "<SCPDURL>/" + name + "/scpd.xml</SCPDURL><controlURL>/" + name + "/control</controlURL>"
                + "<eventSubURL>/" + name + "/event</eventSubURL></service>";
    }

    private static String argument(String request, String name) {
        Matcher m = Pattern.compile("(?s)<" + name + "[^>]*>(.*?)</" + name + ">").matcher(request);
        return m.find() ? unescape(m.group(1)) : "";
    }

    private static String time(long seconds) {
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
