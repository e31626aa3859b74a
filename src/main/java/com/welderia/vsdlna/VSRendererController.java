/*
 * Finds renderers with one SSDP M-SEARCH and a three-second listening window, then reads each
 * reply's device description and keeps the ones that have an AVTransport control URL, keyed by
 * UDN. Once configureSelectedRenderer picks a device, setMedia, play, stop and setVolume queue
 * SOAP requests on one single-thread executor, so they reach the renderer in the order they were
 * made. A second single-thread scheduler polls transport state and position, waiting a second
 * after each poll ends. Both paths go through call, which reads the selected device at send time
 * and parses replies with regular expressions.
 */
package com.welderia.vsdlna;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welderia.entity.VSMediaItem;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds UPnP MediaRenderers by SSDP and drives the selected one with AVTransport and
 * RenderingControl SOAP actions. Actions run one after another off the main thread; their outcomes,
 * and the renderer's state, polled once a second, reach the listeners on the main thread.
 * <p>
 * Discovery goes to the standard SSDP group; the system property smartcenter.dlna.ssdp
 * ("host" or "host:port") sends it elsewhere, e.g. to a renderer stand-in on 127.0.0.1.
 */
public class VSRendererController {
    private static final String TAG = "VSRendererController";
    /**
     * Used both as the ST search target in the M-SEARCH and as the text a description must contain
     * for describe to accept it.
     */
    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    /**
     * Also used as the SOAP namespace and SOAPACTION prefix; call sends to the AVTransport control
     * URL only for this exact value, and every other service goes to the RenderingControl URL.
     */
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    /**
     * Replies that arrive after this window are not read, and their devices count as silent for
     * this search.
     */
    private static final int SEARCH_MILLIS = 3000;

    /**
     * Every listener callback is posted through this handler, so listeners always run on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs every queued action, so a SetAVTransportURI queued before Play is sent and
     * answered before Play is sent.
     */
    private final ExecutorService actions = Executors.newSingleThreadExecutor(VSRendererController::daemon);
    /**
     * Polling has its own thread, so a slow poll does not delay queued actions, and a slow action
     * does not delay a poll.
     */
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(VSRendererController::daemon);
    /**
     * Renderers known from earlier searches, keyed by UDN; each discover runs on a new thread, so
     * every access locks on this map.
     */
    private final Map<String, VSDevice> devices = new HashMap<>();
    /**
     * The current poll schedule; configureSelectedRenderer replaces it under this object's lock.
     */
    private ScheduledFuture<?> polling;

    /**
     * call reads this once into a local, so a selection made during a request cannot mix the URLs
     * of two devices.
     */
    private volatile VSDevice device;
    private volatile VSRendererControllerListener eventListener;
    private volatile VSRendererStatusListener statusListener;
    /**
     * Null until the first successful poll after a selection; poll takes null to mean there is no
     * earlier state to compare with.
     */
    private volatile TransportState rendererState;
    private volatile PositionInfo position;
    /**
     * Stays 0 until a GetVolume reply or a successful SetVolume stores a value.
     */
    private volatile int volume;
    /**
     * The same instance is handed out by getMediaInfo; poll replaces its trackPosition after each
     * successful GetPositionInfo.
     */
    private final MediaInfo mediaInfo = new MediaInfo();

    /** What is known of the media on the renderer. */
    public static class MediaInfo {
        /**
         * Starts as an empty PositionInfo, so getTrackPosition is not null before the first poll.
         */
        private volatile PositionInfo trackPosition = new PositionInfo();

        public PositionInfo getTrackPosition() {
            return trackPosition;
        }
    }

    /**
     * Thread factory for both executors and for each discovery search; daemon threads do not keep
     * the JVM running on their own.
     */
    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "Renderer");
        thread.setDaemon(true);
        return thread;
    }

    public void setEventListener(VSRendererControllerListener listener) {
        eventListener = listener;
    }

    public void setStatusListener(VSRendererStatusListener listener) {
        statusListener = listener;
    }

    public TransportState getRendererState() {
        return rendererState;
    }

    public PositionInfo getPosition() {
        return position;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * Searches for renderers. Each one seen for the first time goes to listener.deviceAdded; one
     * known before but silent this time goes to deviceRemoved.
     */
    public void discover(VSRendererStatusListener listener) {
        // Each search runs on a new thread rather than on an executor, so a three-second search
        // does not hold up actions or polls.
        daemon(() -> {
            // UDNs that answered in this search; it filters repeat replies and decides which known
            // devices are removed at the end.
            Set<String> seen = new HashSet<>();
            try (DatagramSocket socket = new DatagramSocket()) {
                // A value such as "host:1901" splits into host and port; a value without a colon
                // keeps port 1900.
                String[] target = System.getProperty("smartcenter.dlna.ssdp", "239.255.255.250").split(":");
                int port = target.length > 1 ? Integer.parseInt(target[1]) : 1900;
                // The HOST header always names the standard group, even when the packet is sent
                // elsewhere; MX 2 asks renderers to answer within two seconds, inside the
                // three-second window.
                byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                        + "MX: 2\r\nST: " + RENDERER + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(search, search.length, InetAddress.getByName(target[0]), port));
                long end = System.currentTimeMillis() + SEARCH_MILLIS;
                byte[] buffer = new byte[4096];
                while (System.currentTimeMillis() < end) {
                    // The timeout shrinks to what is left of the window, with a floor of 1 ms
                    // because 0 would mean wait forever; for example, 2400 ms gone leaves a 600 ms
                    // timeout.
                    socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                    DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(reply);
                    } catch (SocketTimeoutException e) {
                        // If no reply comes before the window closes, the search ends.
                        break;
                    }
                    // The header name is matched case-insensitively at any line start, and the URL
                    // runs up to the first whitespace.
                    Matcher location = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)")
                            .matcher(new String(buffer, 0, reply.getLength(), StandardCharsets.UTF_8));
                    if (!location.find()) continue;
                    // The description is fetched on the search thread, so a slow description
                    // server uses up part of the window.
                    VSDevice found = describe(location.group(1), reply.getAddress().getHostAddress());
                    // Non-renderers and repeat replies from a UDN already seen in this search are
                    // skipped, so each device reaches deviceAdded at most once per search.
                    if (found == null || !seen.add(found.getUdn())) continue;
                    boolean isNew;
                    synchronized (devices) {
                        // put returns the previous entry; the fresh VSDevice replaces it either
                        // way, but only a first sighting is reported.
                        isNew = devices.put(found.getUdn(), found) == null;
                    }
                    if (isNew) main.post(() -> listener.deviceAdded(found));
                }
            } catch (IOException e) {
                // A send or socket failure still lets the removal pass below run against whatever
                // seen holds by then.
                Log.w(TAG, "search failed: " + e);
            }
            synchronized (devices) {
                // Loops over a copy of the values, so entries can be removed from the map inside
                // the loop.
                for (VSDevice gone : devices.values().toArray(new VSDevice[0])) {
                    if (seen.contains(gone.getUdn())) continue;
                    devices.remove(gone.getUdn());
                    main.post(() -> listener.deviceRemoved(gone));
                }
            }
        }).start();
    }

    /** Reads a device description; null unless it is a renderer with an AVTransport service. */
    private static VSDevice describe(String location, String host) {
        try {
            // A plain substring check rejects non-renderers before any service block is parsed.
            String xml = new String(read(new URL(location).openStream()), StandardCharsets.UTF_8);
            if (!xml.contains(RENDERER)) return null;
            String avTransport = null;
            String renderingControl = null;
            // The match is non-greedy with DOTALL, so each service block is matched on its own
            // across line breaks.
            Matcher service = Pattern.compile("(?s)<service>(.*?)</service>").matcher(xml);
            while (service.find()) {
                String type = tag(service.group(1), "serviceType");
                String control = tag(service.group(1), "controlURL");
                if (control == null) continue;
                // A relative path such as /ctl/AVT is resolved against the description's location,
                // taking its scheme, host and port.
                control = new URL(new URL(location), control).toString();
                // If several blocks name the same service type, the last one wins.
                if (AV_TRANSPORT.equals(type)) avTransport = control;
                if (RENDERING_CONTROL.equals(type)) renderingControl = control;
            }
            // A missing RenderingControl still keeps the device; volume calls then fail in call
            // for lack of a URL.
            if (avTransport == null) return null;
            // The host is the address the SSDP reply came from, not a value read from the
            // description.
            return new VSDevice(tag(xml, "UDN"), tag(xml, "friendlyName"), host, avTransport, renderingControl);
        } catch (IOException e) {
            Log.w(TAG, "no description at " + location + ": " + e);
            return null;
        }
    }

    /** Makes device the renderer that the actions go to, and starts following its state. */
    public void configureSelectedRenderer(VSDevice device) {
        this.device = device;
        // Cleared so that the first poll of the new device is not reported as a change from the
        // old device's state.
        rendererState = null;
        // The lock keeps two selections from both scheduling and leaving an older schedule
        // running; cancel(false) lets a poll already under way finish.
        synchronized (this) {
            if (polling != null) polling.cancel(false);
            // The first poll runs at once, and each later one starts a second after the previous
            // one ends, so polls never overlap.
            polling = poller.scheduleWithFixedDelay(this::poll, 0, 1, TimeUnit.SECONDS);
        }
        // The volume is read on the action thread, so it stays in order with actions queued around
        // the selection; a failed read is only logged.
        actions.execute(() -> {
            Map<String, String> out = call(RENDERING_CONTROL, "GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>", false);
            if (out == null) return;
            volume = Integer.parseInt(out.get("CurrentVolume"));
            main.post(() -> {
                VSRendererStatusListener l = statusListener;
                if (l != null) l.currentVolumeReceived(volume);
            });
        });
    }

    /** Tells the renderer what to play: SetAVTransportURI with DIDL-Lite metadata. */
    public void setMedia(VSMediaItem item) {
        // A null item sends nothing and tells no listener.
        if (item == null) return;
        String mediatype = item.getMediatype() == null ? "" : item.getMediatype();
        // Image and audio each get their own class; any other type, including an empty one, is
        // sent as a video item.
        String upnpClass = mediatype.equals("image") ? "object.item.imageItem.photo"
                : mediatype.equals("audio") ? "object.item.audioItem.musicTrack" : "object.item.videoItem";
        String duration = "";
        if (item.getDuration() != null) {
            try {
                // The duration text is taken as milliseconds and divided down to whole seconds, so
                // "125000" is formatted from 125 s; a non-numeric value just leaves out the
                // attribute.
                duration = " duration=\"" + ModelUtil.toTimeString(Long.parseLong(item.getDuration()) / 1000) + "\"";
            } catch (NumberFormatException ignored) {
            }
        }
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"" + item.getId() + "\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>" + escape(item.getTitle()) + "</dc:title><upnp:class>" + upnpClass + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + escape(item.getMimeType()) + ":*\"" + duration + ">"
                + escape(item.getUri()) + "</res></item></DIDL-Lite>";
        // The DIDL document is escaped a second time because it travels as the text of
        // CurrentURIMetaData inside the SOAP body; the renderer undoes one level to get the DIDL
        // back.
        run(AV_TRANSPORT, "SetAVTransportURI", "<InstanceID>0</InstanceID><CurrentURI>" + escape(item.getUri())
                        + "</CurrentURI><CurrentURIMetaData>" + escape(didl) + "</CurrentURIMetaData>",
                l -> l.setAVTransportActionPerformed());
    }

    public void play() {
        // Speed 1 asks for normal-speed playback.
        run(AV_TRANSPORT, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>", l -> l.playActionPerformed());
    }

    public void stop() {
        run(AV_TRANSPORT, "Stop", "<InstanceID>0</InstanceID>", l -> l.stopActionPerformed());
    }

    public void setVolume(int volume) {
        // Unlike run, a success updates the cached volume and tells the status listener rather
        // than the event listener; a failure still reaches the event listener through call.
        actions.execute(() -> {
            if (call(RENDERING_CONTROL, "SetVolume",
                    "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>" + volume + "</DesiredVolume>", true) == null) {
                return;
            }
            // The requested value is stored because SetVolume returns no output to read it back
            // from.
            this.volume = volume;
            main.post(() -> {
                VSRendererStatusListener l = statusListener;
                if (l != null) l.volumeChanged();
            });
        });
    }

    /**
     * Picks which event-listener method a successful action triggers.
     */
    private interface Outcome {
        void tell(VSRendererControllerListener listener);
    }

    /**
     * The listener is read when the post runs, so one set after the action was queued still hears
     * the result; with no listener, the result is dropped.
     */
    private void run(String service, String action, String arguments, Outcome outcome) {
        actions.execute(() -> {
            if (call(service, action, arguments, true) == null) return;
            main.post(() -> {
                VSRendererControllerListener l = eventListener;
                if (l != null) outcome.tell(l);
            });
        });
    }

    /** Reads the transport state and position; tells the status listener when the state changes. */
    private void poll() {
        // Polls pass report false, so an unreachable renderer logs a warning every second but
        // never calls actionFailed.
        Map<String, String> transport = call(AV_TRANSPORT, "GetTransportInfo", "<InstanceID>0</InstanceID>", false);
        if (transport != null) {
            // A state string outside the known set becomes a custom value, which falls to the
            // default branch below and is not reported.
            TransportState state = TransportState.valueOrCustomOf(transport.get("CurrentTransportState"));
            TransportState before = rendererState;
            rendererState = state;
            // A change is reported only between two successful polls of the same selection; for
            // example, STOPPED then PLAYING gives statusChanged("playing"), while the first poll
            // after a selection only records the state.
            if (before != null && before != state) {
                main.post(() -> {
                    VSRendererStatusListener l = statusListener;
                    if (l == null) return;
                    switch (state) {
                        case PLAYING: l.statusChanged("playing"); break;
                        case PAUSED_PLAYBACK: l.statusChanged("paused"); break;
                        case STOPPED: l.statusChanged("stopped"); break;
                        case TRANSITIONING: l.transitioningState(); break;
                        default: break;
                    }
                });
            }
        }
        // Position is read even when the transport query failed, and each successful read is told
        // to the event listener every second, whether or not anything changed.
        Map<String, String> positionInfo = call(AV_TRANSPORT, "GetPositionInfo", "<InstanceID>0</InstanceID>", false);
        if (positionInfo != null) {
            // The track number is fixed at 1; the other fields are the strings the renderer sent,
            // null where an argument was absent.
            position = new PositionInfo(1, positionInfo.get("TrackDuration"), positionInfo.get("TrackURI"),
                    positionInfo.get("RelTime"), positionInfo.get("AbsTime"));
            mediaInfo.trackPosition = position;
            main.post(() -> {
                VSRendererControllerListener l = eventListener;
                if (l != null) l.getPositionInfoActionPerformed();
            });
        }
    }

    /**
     * Sends one SOAP action to the selected renderer and returns its output arguments, or null
     * when it failed (told to the event listener if report is set; polling failures are not).
     */
    private Map<String, String> call(String service, String action, String arguments, boolean report) {
        VSDevice target = device;
        String url = target == null ? null
                : AV_TRANSPORT.equals(service) ? target.getAvTransportUrl() : target.getRenderingControlUrl();
        // This invocation is never run; it only names the action for actionFailed.
        ActionInvocation<RemoteService> invocation =
                new ActionInvocation<>(new Action<RemoteService>(action, new ActionArgument[0]));
        // With no device selected, or a service URL the device lacks, the call fails without any
        // network traffic.
        if (url == null) {
            fail(report, invocation, null, "No renderer for " + action);
            return null;
        }
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read timeouts keep a silent renderer from holding the single action or
            // poll thread without limit.
            http.setConnectTimeout(5000);
            http.setReadTimeout(10000);
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // SOAPACTION is the quoted service type, a hash and the action name.
            http.setRequestProperty("SOAPACTION", "\"" + service + "#" + action + "\"");
            String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope"
                    + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                    + " xmlns:u=\"" + service + "\">" + arguments + "</u:" + action + "></s:Body></s:Envelope>";
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = http.getResponseCode();
            // Codes of 400 and above are read from the error stream, where a UPnP fault's
            // errorDescription is searched for.
            InputStream stream = code < 400 ? http.getInputStream() : http.getErrorStream();
            String reply = stream == null ? "" : new String(read(stream), StandardCharsets.UTF_8);
            // Any code other than 200 fails; for example, a 500 reply whose errorDescription is
            // "Transition not available" reports "Play failed: Transition not available", and
            // without that tag the message falls back to the code and HTTP message.
            if (code != HttpURLConnection.HTTP_OK) {
                String description = tag(reply, "errorDescription");
                fail(report, invocation, new UpnpResponse(code, http.getResponseMessage()),
                        action + " failed: " + (description != null ? description : code + " " + http.getResponseMessage()));
                return null;
            }
            Map<String, String> out = new HashMap<>();
            // Finds the action's Response element under any namespace prefix, then takes each
            // child element as an unescaped name/value pair; a reply without that element gives an
            // empty, non-null map, which callers take as success.
            Matcher response = Pattern.compile("(?s)<(?:\\w+:)?" + action + "Response[^>]*>(.*?)</(?:\\w+:)?"
                    + action + "Response>").matcher(reply);
            if (response.find()) {
                Matcher argument = Pattern.compile("(?s)<(\\w+)[^>]*>(.*?)</\\1>").matcher(response.group(1));
                while (argument.find()) out.put(argument.group(1), unescape(argument.group(2)));
            }
            return out;
        } catch (IOException e) {
            // Network errors reach the listener with a null UpnpResponse.
            fail(report, invocation, null, action + " failed: " + e);
            return null;
        }
    }

    /**
     * Every failure is logged; only reported ones are posted, to whatever listener is set when the
     * post runs.
     */
    private void fail(boolean report, ActionInvocation<?> invocation, UpnpResponse response, String message) {
        Log.w(TAG, message);
        if (!report) return;
        main.post(() -> {
            VSRendererControllerListener l = eventListener;
            if (l != null) l.actionFailed(invocation, response, message);
        });
    }

    private static String tag(String xml, String name) {
        // Returns the trimmed, unescaped text of the first element with this local name under any
        // prefix, or null; for example, <u:errorDescription> Bad </u:errorDescription> gives
        // "Bad".
        Matcher m = Pattern.compile("(?s)<(?:\\w+:)?" + name + "[^>]*>(.*?)</(?:\\w+:)?" + name + ">").matcher(xml);
        return m.find() ? unescape(m.group(1).trim()) : null;
    }

    private static byte[] read(InputStream in) throws IOException {
        // Reads to the end of the stream and closes it, on error too.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static String escape(String s) {
        // Ampersand goes first so the entities added afterwards are not escaped again; null
        // becomes empty text.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String s) {
        // Ampersand goes last so that "&amp;lt;" becomes the text "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
