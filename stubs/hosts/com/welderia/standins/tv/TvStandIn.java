/*
 * Stand-in for the TV the app drives through com.welderia.supertvcommunicator: a TV on the local
 * network. It listens on 127.0.0.1 only and
 *  - answers the UDP query "vr_query_tv_version_782" (port queryPort, 4950) with
 *    "vr_tv_query_rsp <commandPort> <model> <mac> 0 0 1 <name, '_' for ' '> <softwareVersion>";
 *  - if its model is a DIAL one (starts "MB1" or contains "MB97", the models the app finds through
 *    DIAL), answers the SSDP M-SEARCH for DIAL (port ssdpPort, 1900) with LOCATION
 *    http://127.0.0.1:<httpPort>/dd.xml; its command port is then 4950 unless set;
 *  - serves that device description (<root><locale>...) with an Application-URL header;
 *  - takes commands on TCP commandPort, one line each, logs every line and answers each with one
 *    line from its own small state: CONNECT/DISCONNECT "OK", GET_ACTIVE_CHANNEL_LIST its channels
 *    ("number|name|serviceHandle|onID|tsID|sID|type|networkName" joined by ';'), SWAP_CHANNELS
 *    a|name|b|name swaps two numbers, GET_SPECIAL_PORTAL_APPS its app values ("key=value;..."),
 *    SET_APP_VALUE key|value, ADD_RECORD / ADD_REMINDER "SUCCESS" (kept as timers),
 *    GET_TIMER_LIST the timers joined by ';', anything else (keys, keyboard, ...) "OK";
 *    BUTTON_PLAY/PAUSE/STOP also drive the TV's own DLNA renderer, if one is set in renderer;
 *  - logs a Wake-on-LAN magic packet on UDP wolPort as "WOL <mac>".
 * Point the app at it with the Java system properties smartcenter.tv.broadcast=127.0.0.1,
 * smartcenter.tv.multicast=127.0.0.1 and smartcenter.tv.wol=127.0.0.1:<wolPort>.
 * In tests: new TvStandIn(), set the public fields, start(), commands(), stop().
 * On its own: java com.welderia.standins.tv.TvStandIn [name=..] [mac=..] [model=..] [commandPort=..]
 *   [httpPort=..] [wolPort=..] [queryPort=..] [ssdpPort=..]
 */
package com.welderia.standins.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TvStandIn {
    /** The name the TV gives; the app shows a queried TV's name as name + " SmartTV". */
    public String name = "Living Room";
    public String mac = "02:00:5e:10:00:01";
    public String model = "MB90";
    public String softwareVersion = "3.62.17";
    /** 0: any free port (for a DIAL model: 4950). */
    public int commandPort = 0;
    public int httpPort = 0;
    public int wolPort = 0;
    public int queryPort = 4950;
    public int ssdpPort = 1900;
    /** "number|name|serviceHandle|onID|tsID|sID|type|networkName"; type 2 is radio. */
    public final List<String> channels = new ArrayList<>(Arrays.asList(
            "1|Channel One|1001|8916|1|101|1|Stand-in DVB-T",
            "2|Channel Two|1002|8916|1|102|1|Stand-in DVB-T",
            "3|News 24|1003|8916|2|103|1|Stand-in DVB-T",
            "4|Radio Melody|1004|8916|3|104|2|Stand-in DVB-T"));
    public final Map<String, String> appValues = new LinkedHashMap<>();
    public final List<String> timers = new ArrayList<>();
    /** The TV's own DLNA renderer, which its play, pause and stop keys drive (none unless set). */
    public com.welderia.standins.renderer.RendererStandIn renderer;
    /** Prints each command (for runs on its own). */
    public boolean print = false;

    private final List<String> log = new ArrayList<>();
    private final List<Closeable> sockets = new ArrayList<>();
    private HttpServer http;
    private volatile boolean running;

    public TvStandIn() {
        appValues.put("AlexaRegistered", "0");
    }

    public boolean isDialModel() {
        String upper = model.toUpperCase(Locale.ROOT);
        return upper.startsWith("MB1") || upper.contains("MB97");
    }

    public synchronized TvStandIn start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        running = true;
        ServerSocket commands = new ServerSocket();
        commands.setReuseAddress(true);
        commands.bind(new InetSocketAddress(loopback, commandPort != 0 ? commandPort : isDialModel() ? 4950 : 0));
        commandPort = commands.getLocalPort();
        sockets.add(commands);
        thread(() -> acceptCommands(commands));

        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/dd.xml", this::description);
        http.start();
        httpPort = http.getAddress().getPort();

        DatagramSocket query = new DatagramSocket(new InetSocketAddress(loopback, queryPort));
        sockets.add(query);
        thread(() -> answerUdp(query, false));
        if (isDialModel()) {
            DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress(loopback, ssdpPort));
            sockets.add(ssdp);
            thread(() -> answerUdp(ssdp, true));
        }
        DatagramSocket wol = new DatagramSocket(new InetSocketAddress(loopback, wolPort));
        wolPort = wol.getLocalPort();
        sockets.add(wol);
        thread(() -> receiveWakeOnLan(wol));
        return this;
    }

    public synchronized void stop() {
        running = false;
        for (Closeable socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
        if (http != null) http.stop(0);
    }

    public int getCommandPort() { return commandPort; }
    public int getHttpPort() { return httpPort; }
    public int getWolPort() { return wolPort; }

    /** Every command line received so far, in order. */
    public List<String> commands() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public void clearCommands() {
        synchronized (log) {
            log.clear();
        }
    }

    /** Waits up to timeoutMs for a command line equal to text, or starting with text + " ". */
    public boolean awaitCommand(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (log) {
            while (true) {
                for (String line : log) {
                    if (line.equals(text) || line.startsWith(text + " ")) return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                log.wait(left);
            }
        }
    }

    private void record(String line) {
        if (print) System.out.println("TV got: " + line);
        synchronized (log) {
            log.add(line);
            log.notifyAll();
        }
    }

    private static void thread(Runnable body) {
        Thread t = new Thread(body, "tv-stand-in");
        t.setDaemon(true);
        t.start();
    }

    private void acceptCommands(ServerSocket server) {
        while (running) {
            try {
                Socket client = server.accept();
                synchronized (this) {
                    sockets.add(client);
                }
                thread(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            String line;
            while ((line = in.readLine()) != null) {
                record(line);
                String reply;
                try {
                    reply = answer(line);
                } catch (RuntimeException e) {
                    reply = "ERROR";
                }
                out.write(reply + "\n");
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private synchronized String answer(String line) {
        int space = line.indexOf(' ');
        String command = space < 0 ? line : line.substring(0, space);
        String[] args = space < 0 ? new String[0] : line.substring(space + 1).split("\\|", -1);
        switch (command) {
            case "GET_ACTIVE_CHANNEL_LIST":
                return channels.isEmpty() ? "NULL" : String.join(";", channels);
            case "SWAP_CHANNELS":
                swapNumbers(args[0], args[2]);
                return "OK";
            case "GET_SPECIAL_PORTAL_APPS": {
                List<String> pairs = new ArrayList<>();
                for (Map.Entry<String, String> e : appValues.entrySet()) pairs.add(e.getKey() + "=" + e.getValue());
                return String.join(";", pairs);
            }
            case "SET_APP_VALUE":
                appValues.put(args[0], args.length > 1 ? args[1] : "");
                return "OK";
            case "ADD_RECORD":
            case "ADD_REMINDER":
                // number|channel|serviceHandle|title|start|end|...
                timers.add((command.equals("ADD_RECORD") ? "Record: " : "Reminder: ") + args[3] + ", " + args[1] + ", " + args[4]);
                return "SUCCESS";
            case "GET_TIMER_LIST":
                return String.join(";", timers);
            case "BUTTON_PLAY":
                if (renderer != null) renderer.resume();
                return "OK";
            case "BUTTON_PAUSE":
                if (renderer != null) renderer.pause();
                return "OK";
            case "BUTTON_STOP":
                if (renderer != null) renderer.stop();
                return "OK";
            default:
                return "OK";
        }
    }

    private void swapNumbers(String a, String b) {
        for (int i = 0; i < channels.size(); i++) {
            String[] f = channels.get(i).split("\\|", -1);
            if (f[0].equals(a) || f[0].equals(b)) {
                f[0] = f[0].equals(a) ? b : a;
                channels.set(i, String.join("|", f));
            }
        }
    }

    private void answerUdp(DatagramSocket socket, boolean ssdp) {
        byte[] buffer = new byte[4096];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String reply = null;
                if (!ssdp && text.trim().equals("vr_query_tv_version_782")) {
                    reply = "vr_tv_query_rsp " + commandPort + " " + model + " " + mac + " 0 0 1 "
                            + name.replace(' ', '_') + " " + softwareVersion;
                } else if (ssdp && text.startsWith("M-SEARCH") && text.contains("urn:dial-multiscreen-org:service:dial:1")) {
                    reply = "HTTP/1.1 200 OK\r\n"
                            + "CACHE-CONTROL: max-age=1800\r\n"
                            + "LOCATION: http://127.0.0.1:" + httpPort + "/dd.xml\r\n"
                            + "ST: urn:dial-multiscreen-org:service:dial:1\r\n"
                            + "USN: uuid:" + mac.replace(":", "") + "::urn:dial-multiscreen-org:service:dial:1\r\n\r\n";
                }
                if (reply != null) {
                    byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void description(HttpExchange exchange) throws IOException {
        String xml = "<?xml version=\"1.0\"?><root><locale>"
                + "<name>" + name + "</name><is_3D_active>0</is_3D_active><browser_type>1</browser_type>"
                + "<tv_version>" + model + "</tv_version><software_version>" + softwareVersion + "</software_version>"
                + "<mac>" + mac + "</mac><dial_version>2.1</dial_version><alexa_enabled>1</alexa_enabled>"
                + "<verificationKey>stand-in-key</verificationKey><quiUI>0</quiUI><C_ID>0</C_ID>"
                + "</locale></root>";
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.getResponseHeaders().add("Application-URL", "http://127.0.0.1:" + httpPort + "/apps/");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void receiveWakeOnLan(DatagramSocket socket) {
        byte[] buffer = new byte[1024];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (packet.getLength() < 102) continue;
                StringBuilder target = new StringBuilder();
                for (int i = 6; i < 12; i++) {
                    if (target.length() > 0) target.append(':');
                    target.append(String.format("%02x", buffer[i] & 0xff));
                }
                record("WOL " + target);
            } catch (IOException e) {
                return;
            }
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        TvStandIn tv = new TvStandIn();
        tv.print = true;
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            String v = kv.length > 1 ? kv[1] : "";
            switch (kv[0]) {
                case "name": tv.name = v; break;
                case "mac": tv.mac = v; break;
                case "model": tv.model = v; break;
                case "commandPort": tv.commandPort = Integer.parseInt(v); break;
                case "httpPort": tv.httpPort = Integer.parseInt(v); break;
                case "wolPort": tv.wolPort = Integer.parseInt(v); break;
                case "queryPort": tv.queryPort = Integer.parseInt(v); break;
                case "ssdpPort": tv.ssdpPort = Integer.parseInt(v); break;
                default: throw new IllegalArgumentException("Unknown setting " + arg);
            }
        }
        tv.start();
        System.out.println("TV stand-in \"" + tv.name + "\" " + tv.mac + " (" + tv.model + "): commands on 127.0.0.1:"
                + tv.commandPort + ", description http://127.0.0.1:" + tv.httpPort + "/dd.xml, Wake-on-LAN 127.0.0.1:"
                + tv.wolPort + ". App settings: -Dsmartcenter.tv.broadcast=127.0.0.1 -Dsmartcenter.tv.multicast=127.0.0.1"
                + " -Dsmartcenter.tv.wol=127.0.0.1:" + tv.wolPort);
        Thread.currentThread().join();
    }
}
