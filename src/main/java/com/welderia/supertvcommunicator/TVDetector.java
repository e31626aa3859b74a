/*
 * Finds TVs on the local network by two parallel UDP routes and reports the accepted ones to a
 * listener on the main thread. run() opens two sockets, builds a broadcast version query and an
 * SSDP M-SEARCH for the DIAL service, then starts three single-thread workers: one resends both
 * probes every 5 seconds until the timeout, and two block on the sockets and parse replies.
 * Space-separated query replies become MB90TV objects. SSDP replies lead to an HTTP fetch of a
 * device description XML that is parsed into an MB100TV or MB97TV. The workers share the searching
 * flag, the tvs list and the id counter, and stopSearch closes the sockets to end their blocking
 * receives.
 */
package com.welderia.supertvcommunicator;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.welderia.supertvcommunicator.common.TvModelOperations;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import static com.welderia.supertvcommunicator.common.AppExtensionsKt.isDebugBuild;
import static com.welderia.supertvcommunicator.common.AppExtensionsKt.isOEMBuild;
import static com.welderia.supertvcommunicator.common.AppExtensionsKt.isToshibaBuild;
import static com.welderia.supertvcommunicator.common.AppExtensionsKt.isWelderiaBuild;

/**
 * Each run() starts a fresh search with a new tvs list, but the id counter is never reset, so ids
 * keep growing across runs of the same instance.
 */
class TVDetector implements Runnable {
    TVDetectionListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read by all three worker loops and cleared by stopSearch. The loops only test it between
     * iterations, so a blocked receive is ended by closing its socket, not by this flag.
     */
    private boolean searching = false;
    /**
     * Upper bound in milliseconds for the probe loop. It is checked only after each 5 s sleep, so
     * the search ends at the first check past this value.
     */
    private int timeoutMs = 10000;
    /**
     * Sends the broadcast version query and receives replies in the space-separated query format.
     */
    private DatagramSocket tcpSocket = null;
    /**
     * Sends the SSDP M-SEARCH and receives the HTTP-style replies to it.
     */
    private DatagramSocket dialSocket = null;
    /**
     * Set in run before the probe packets are built. While it is null only the SSDP probe is sent.
     */
    private InetAddress broadcastAddress;
    private DatagramPacket tcpProbePacket;
    private DatagramPacket dialProbePacket;
    /**
     * A CopyOnWriteArrayList, so one listener thread can add to it while the other iterates it in
     * findTvByAddress.
     */
    private List<TV> tvs;
    /**
     * Shared by both listeners, so tvId values stay unique across the two routes; the first
     * accepted TV gets 1.
     */
    private final AtomicInteger tvCounter = new AtomicInteger();
    private static final Logger LOGGER = Logger.getLogger(TVDetector.class.getName());

    private final TvModelOperations modelOperations = new TvModelOperations();

    public TVDetector(TVDetectionListener listener) {
        this(listener, 10000);
    }

    public TVDetector(TVDetectionListener listener, int timeoutMs) {
        this.listener = listener;
        this.timeoutMs = timeoutMs;
    }

    /**
     * Pairs the Application-URL header of the description response with its trimmed XML body, so
     * parseDeviceDescription can set the apps URL on the TV it builds.
     */
    static class DeviceDescription {
        private final String xmlBody;
        private final String appsUrl;

        public DeviceDescription(String appsUrl, String xmlBody) {
            this.appsUrl = appsUrl;
            this.xmlBody = xmlBody;
        }
    }

    /**
     * Analyzes non-MBXXX TV responses
     * @param ipAddress Ip address of the TV
     * @return A MB90TV class if successful, null if failed
     */
    public static MB90TV parseTvQueryResponse(String tvQueryResponse, String ipAddress) throws IOException {
        // Returns null for null or unrecognised input, or for a query reply with five or fewer
        // space-separated tokens.
        MB90TV tv = null;

        // Token layout of a query reply: [1] control port, [2] model string (checked by
        // isAcceptedResponse, not stored here), [3] MAC, [4] status port, [5] 3D flag, [6] browser
        // code, [7..last-1] name words, and the last token is the software version. A non-numeric
        // port throws NumberFormatException to the caller.
        if (tvQueryResponse != null
                && tvQueryResponse.length() > 16
                && tvQueryResponse.startsWith("vr_tv_query_rsp")) {

            String[] response = tvQueryResponse.split(" ");
            if (response.length > 4) {
                tv = new MB90TV();
                tv.setPort(Integer.parseInt(response[1]));
                tv.setMacAddress(response[3]);
                tv.setStatusPort(Integer.parseInt(response[4]));

                tv.setIpAddress(ipAddress);
                tv.setOnline(true);

                tv.setRawStringResponse(tvQueryResponse);

                if (response.length > 5) {
                    // Only the token "1" sets 3D active; any other value sets false.
                    tv.setIs3DActive(response[5].equals("1"));
                }
                // A browser code other than 0 or 1 stores a null browser type.
                if (response.length > 6) { //browser type
                    int b = Integer.parseInt(response[6]);
                    TV.BrowserType browserType = null;
                    if (b == 0) {
                        browserType = TV.BrowserType.ACCESS;
                    } else if (b == 1) {
                        browserType = TV.BrowserType.OPERA;
                    }
                    tv.setBrowserType(browserType);
                }

                // A name needs at least nine tokens. With exactly nine, token 7 alone is the name.
                // With eight, token 7 is used as neither name nor version, and the name falls back
                // to "SmartTV".
                if (response.length > 8) { //Name
                    String name = "";
                    int lastIndex = response.length - 1;

                    //SWVersion
                    tv.setSoftwareVersionCode(TV.parseQueryVersionCode(response[lastIndex]));

                    // Example: in a ten-token reply, tokens 7 and 8 "Living_Room" and "TV" build
                    // "Living_Room TV ". Underscores then become spaces and the suffix is
                    // appended, giving "Living Room TV SmartTV". The trailing space added by this
                    // loop is what separates the suffix.
                    for (int i = 7; i < lastIndex; i++) {
                        name += response[i];
                        name += " ";
                    }
                    name = (name.equals("")) ? "SmartTV" : name.replace("_", " ") + "SmartTV";
                    tv.setName(name);
                } else {// no name
                    tv.setName("SmartTV");
                }
            }
        } else if (tvQueryResponse != null
                && tvQueryResponse.length() > 23
                && tvQueryResponse.substring(0, 23).compareTo("vr_query_tv_version_782") == 0) {
            // A reply that echoes the version query triggers a direct "vr_query_tv" request to
            // port 4950 of the sender. No timeout is set on this new socket, so receive blocks
            // until an answer arrives.
            DatagramSocket socket = new DatagramSocket();
            InetAddress tvAddress = InetAddress.getByName(ipAddress);
            byte[] receiveData = new byte[1024];
            byte[] sendData = "vr_query_tv".getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, tvAddress,
                    4950);
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            // A failure in send or receive propagates to the caller as an IOException.
            socket.send(sendPacket);
            socket.receive(receivePacket);

            tv = new MB90TV();
            tv.setName("Smart TV");

            tv.setIpAddress(ipAddress);
            tv.setOnline(true);

            // The whole 1024-byte buffer is decoded, not just the received length. The port is
            // read from characters 16 to 19. If that fails, the TV is still returned, without
            // setPort having been called.
            String tvData = new String(receivePacket.getData());

            try {
                tv.setPort(Integer.parseInt(tvData.substring(16, 20)));
            } catch (Exception e) {
                if (isDebugBuild()) Log.d("TVDetector", "Exception Not Suitable TV");
            }

            socket.close();

        }

        return tv;
    }

    private DatagramPacket createDialSearchPacket() {

        InetAddress multicastAddress = null;
        try {
            // The multicast group can be overridden with the smartcenter.tv.multicast system
            // property; the default is the standard SSDP group on port 1900.
            multicastAddress = InetAddress.getByName(System.getProperty("smartcenter.tv.multicast", "239.255.255.250"));
        } catch (UnknownHostException e) {
            if (isDebugBuild()) Log.d("TVDetector", "Unknown host");
            e.printStackTrace();
        }
        // MX 10 allows responders to spread their replies over up to 10 seconds. ST limits replies
        // to devices offering the DIAL service, and parseSsdpResponse requires that same target
        // back.
        byte[] sendData = ("M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:1900\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 10\r\n" +
                "ST: urn:dial-multiscreen-org:service:dial:1\r\n\r\n").getBytes();
        return new DatagramPacket(sendData, sendData.length, multicastAddress, 1900);
    }

    private DatagramPacket createVersionQueryPacket() {
        // Uses broadcastAddress, so run must compute it before building this packet.
        byte[] sendData = "vr_query_tv_version_782".getBytes();
        return new DatagramPacket(sendData, sendData.length, broadcastAddress, 4950);
    }

    private TV findTvByAddress(String ipAddress) {
        // Compares the textual address against every known TV and returns null for a null address
        // or an empty list. Both listeners use this to drop replies from TVs already added, since
        // the probes are repeated every 5 seconds.
        if (ipAddress != null && !tvs.isEmpty()) {
            for (TV tv : tvs) {
                if (ipAddress.compareTo(tv.getIpAddress()) == 0) {
                    return tv;
                }
            }
        }
        return null;
    }

    private void sendProbes() {
        if (isDebugBuild()) Log.d("TVDetector", "sendProbes");
        // Each helper creates its own single-thread executor and calls shutdown right after
        // execute, so the thread ends once its one task finishes.
        ExecutorService prober = Executors.newSingleThreadExecutor();
        prober.execute(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTvDetectionStarted();
                    }
                });
                long beginTime = System.currentTimeMillis();
                long elapsedTime = 0;
                while (searching) {
                    if (isDebugBuild()) Log.d("TVDetector", "Sending probes inside while");
                    // Trace with the default 10000 ms: send at about 0, sleep, elapsed about 5000,
                    // send again, sleep, elapsed just over 10000. The next check then usually
                    // breaks, after two rounds.
                    if (elapsedTime <= timeoutMs) {
                        try {
                            dialSocket.send(dialProbePacket);
                            if (broadcastAddress != null) {
                                tcpSocket.send(tcpProbePacket);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        elapsedTime = (System.currentTimeMillis() - beginTime);
                        if (isDebugBuild()) Log.d("TVDetector", "Elapsed time = " + elapsedTime);
                    } else {
                        if (isDebugBuild()) Log.d("TVDetector", "Breaking probe while");
                        break;
                    }
                }
                if (isDebugBuild()) Log.d("TVDetector", "Ending probes");
                // After a user stop the listener has already heard onTvDetectionStopped(true).
                if (searching) stopSearch(false);
            }
        });
        prober.shutdown();
    }

    private void listenForTcpTvs() {

        if (isDebugBuild()) Log.d("TVDetector", "Listening for TCP-implemented TVs");
        ExecutorService tcpListener = Executors.newSingleThreadExecutor();
        tcpListener.execute(new Runnable() {
            @Override
            public void run() {
                while (searching) {
                    if (isDebugBuild()) Log.d("TVDetector", "Waiting for response from a TCP-TV");
                    try {
                        byte[] recvBuf = new byte[4096];
                        DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                        tcpSocket.receive(receivePacket);

                        // substring(1) drops the leading slash that InetAddress.toString puts
                        // before the literal address when no host name is attached.
                        String ipAddress = receivePacket.getAddress().toString().substring(1);
                        if (findTvByAddress(ipAddress) != null) {
                            // Ignore if we already know this TV
                            continue;
                        }

                        // The whole 4096-byte buffer is decoded. trim removes the trailing zero
                        // bytes past the received length, along with any whitespace.
                        String response = new String(receivePacket.getData()).trim();
                        if (isDebugBuild()) Log.d("TVDetector", "TCP TV response = " + response);

                        TV tv = null;
                        // A reply must contain "vr_tv" and pass isAcceptedResponse. Anything else
                        // is logged as a DIAL-style reply and skipped.
                        if (response != null
                                && response.contains("vr_tv")
                                && isAcceptedResponse(response)) {
                            tv = parseTvQueryResponse(response, ipAddress);
                        } else if (isDebugBuild()) {
                            Log.d("TVDetector", "The message came from a DIAL-implemented TV. Skipping. " + response);
                        }

                        if (tv != null) {
                            if (isDebugBuild()) Log.d("TVDetector", "TVModelName :: " + tv.getModelName());

                            // ------------------------------------------------
                            // Welderia Build
                            // No check
                            // ------------------------------------------------
                            if (isWelderiaBuild()) {
                                // Under this build check every parsed TV is numbered, stored and
                                // announced, and the loop moves straight to the next packet.
                                tv.setTvId(tvCounter.incrementAndGet());
                                tvs.add(tv);
                                notifyTvFound(tv);
                                continue;
                            }

                            if (isToshibaBuild()) {
                                // Under this build check the listener thread stops at the first
                                // parsed reply without storing it.
                                break;
                            }

                            // ------------------------------------------------
                            // MBXXX Check For OEM
                            // ------------------------------------------------
                            if ((tv.getModelName() != null && isOEMBuild())) {
                                // The TV is kept only when its model is on the supported list and
                                // its name is permitted. In any other build, or with a null model
                                // name, the TV is dropped without being stored, so a later reply
                                // from the same address is parsed again.
                                if (modelOperations.isTvSupported(tv.getModelName())
                                        && modelOperations.isTvPermitted("welderia", tv.getName())) {
                                    // Supported Model
                                    tv.setTvId(tvCounter.incrementAndGet());
                                    tvs.add(tv);
                                    notifyTvFound(tv);
                                } else {
                                    // Unsupported Model
                                    continue;
                                }
                            }
                        }
                    } catch (SocketException se) {
                        // stopSearch closes the socket, which makes receive throw a
                        // SocketException and ends this loop. Other I/O errors end it too.
                        se.printStackTrace();
                        break;
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    } catch (NumberFormatException e) {
                        // A malformed number in a reply skips only that packet; the loop
                        // continues.
                        e.printStackTrace();
                    }
                }
            }
        });
        tcpListener.shutdown();
    }

    private void listenForDialTvs() {
        if (isDebugBuild()) Log.d("TVDetector", "Listening for Dial-implemented TVs");
        ExecutorService dialListener = Executors.newSingleThreadExecutor();
        dialListener.execute(new Runnable() {
            @Override
            public void run() {
                while (searching) {
                    if (isDebugBuild()) Log.d("TVDetector", "Waiting for response from a Dial-TV");
                    try {
                        byte[] recvBuf = new byte[4096];
                        DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                        // Blocks until a reply arrives or stopSearch closes the socket.
                        dialSocket.receive(receivePacket);

                        // SSDP response de etmemiz gereken TV nin ipAdresiyle eşlemek gerkiyior

                        String ipAddress = receivePacket.getAddress().toString().substring(1);

                        // Replies from an address already in tvs are dropped before any parsing or
                        // HTTP work.
                        if (findTvByAddress(ipAddress) != null) {
                            // Ignore if we already know this TV
                            continue;
                        }

                        // The buffer is trimmed for the same reason as in the query listener: to
                        // cut the trailing zero bytes.
                        String response = new String(receivePacket.getData()).trim();
                        if (isDebugBuild()) Log.d("TVDetector", "Dial TV response = " + response);

                        TV tv = null;
                        // Only replies with a 200 status line are parsed. parseSsdpResponse
                        // performs a blocking HTTP fetch, so later replies are not read until it
                        // returns.
                        if (response.contains("HTTP/1.1 200 OK")) {
                            tv = parseSsdpResponse(response, ipAddress);
                        }

                        if (tv != null) {
                            if (isDebugBuild()) Log.d("TVDetector", "TVModelName :: " + tv.getModelName());

                            // ------------------------------------------------
                            // Welderia Build
                            // No check
                            // ------------------------------------------------
                            if (isWelderiaBuild()) {
                                // Under this build check every parsed TV is accepted without a
                                // model check.
                                tv.setTvId(tvCounter.incrementAndGet());
                                tvs.add(tv);
                                notifyTvFound(tv);
                                continue;
                            }

                            // ------------------------------------------------
                            // MBXXX Check For Toshiba
                            // ------------------------------------------------
                            if ((tv.getModelName() != null && isToshibaBuild())) {
                                // This build uses its own supported-model table. Both outcomes
                                // continue, so the OEM check below never runs for this build.
                                if (modelOperations.isTvSupportedForToshiba(tv.getModelName())
                                        && modelOperations.isTvPermitted("welderia", tv.getName())) {
                                    // Supported Toshiba Model
                                    tv.setTvId(tvCounter.incrementAndGet());
                                    tvs.add(tv);
                                    notifyTvFound(tv);
                                } else {
                                    // Unsupported Toshiba Model
                                    continue;
                                }
                                continue;
                            }

                            // ------------------------------------------------
                            // MBXXX Check For OEM
                            // ------------------------------------------------
                            if ((tv.getModelName() != null && isOEMBuild())) {
                                // Same OEM rule as the query listener: a supported model and a
                                // permitted name are both needed, otherwise the TV is not stored.
                                if (modelOperations.isTvSupported(tv.getModelName())
                                        && modelOperations.isTvPermitted("welderia", tv.getName())) {
                                    // Supported Model
                                    tv.setTvId(tvCounter.incrementAndGet());
                                    tvs.add(tv);
                                    notifyTvFound(tv);
                                } else {
                                    // Unsupported Model
                                    continue;
                                }
                            }
                        }
                    } catch (SocketException se) {
                        se.printStackTrace();
                        break;
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    } catch (Exception e) {
                        // Unlike the query listener, any other exception here also ends the loop.
                        e.printStackTrace();
                        break;
                    }
                }
            }
        });
        dialListener.shutdown();
    }

    public static MB100TV parseSsdpResponse(String rawResponse, String ipAddress) {
        // Each line is trimmed after splitting, which also strips the carriage returns of CRLF
        // line endings.
        String[] response = rawResponse.split("\\n");
        boolean dialSearch = false;
        String location = null;
        for (String line : response) {
            line = line.trim();
            if (line.startsWith("LOCATION")) {
                // substring(10) skips the ten characters of "LOCATION: ", leaving the description
                // URL.
                location = line.substring(10).trim();
            } else if (line.startsWith("ST")
                    && line.substring(4).trim().equals("urn:dial-multiscreen-org:service:dial:1")) {
                dialSearch = true;
            }
        }

        MB100TV tv = null;
        if (dialSearch && location != null) {
            tv = fetchDeviceDescription(location);
            if (tv != null) {
                tv.setIpAddress(ipAddress);
                // An ARP table entry for the sender takes priority over the MAC reported in the
                // description XML.
                if (!lookupMacAddress(ipAddress).isEmpty())
                    tv.activeMAC = lookupMacAddress(ipAddress);
                else
                    tv.activeMAC = tv.getMacAddress();
            }
        } else {
            if (isDebugBuild()) Log.w("TVDetector", "Malformed response: " + rawResponse);
        }

        return tv;
    }

    /**
     * Returns null on a non-200 status or on any exception, including runtime errors thrown while
     * parsing the XML. The finally block shuts down the connection manager of the client created
     * for this call.
     */
    static MB100TV fetchDeviceDescription(String location) {
        MB100TV tv = null;
        DefaultHttpClient client = HttpClientProvider.createClient();
        HttpGet get = new HttpGet(location);

        try {
            HttpResponse response = client.execute(get);
            if (response != null) {
                int httpResultCode = response.getStatusLine().getStatusCode();
                if (isDebugBuild())
                    Log.d("TVDetector", "getDeviceDescription Http status code = " + httpResultCode);

                if (httpResultCode == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    String appsUrl = null;
                    // If the header is repeated, the last value wins. If it is absent, appsUrl
                    // stays null.
                    Header header = response.getLastHeader("Application-URL");
                    if (header != null) {
                        appsUrl = header.getValue();
                        if (isDebugBuild()) Log.d("TVDetector", "appsUrl = " + appsUrl);
                    }

                    tv = parseDeviceDescription(new DeviceDescription(appsUrl, EntityUtils.toString(entity).trim()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        return tv;
    }

    /**
     * Reads the kernel ARP table. After splitting on runs of spaces, each row has the IP address
     * in column 0 and the hardware address in column 3. In the header row column 3 is not
     * colon-separated, so the pattern check rejects it.
     */
    static String lookupMacAddress(String addr) {
        BufferedReader br = null;
        String line;
        String mac = "";
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");

                if ((splitted != null) && (splitted.length >= 4)) {
                    String ipAddress = splitted[0];
                    // Basic sanity check
                    String hwAddress = splitted[3];
                    // The pattern checks only for six colon-separated pairs. If several rows
                    // match, the last one wins. An empty string is returned when no row matches or
                    // the file cannot be read.
                    if (addr.equalsIgnoreCase(ipAddress)
                            && hwAddress.matches("..:..:..:..:..:..")) {
                        mac = splitted[3];
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mac;
    }

    private boolean isAcceptedResponse(String tvQueryResponse) {
        // Defaults to accept. A reply shorter than 15 characters makes substring throw, which is
        // caught, so the reply is accepted; a reply with four or fewer tokens is also accepted.
        boolean result = true;
        String tvVersion = null;
        try {
            if (tvQueryResponse.substring(0, 15).compareTo("vr_tv_query_rsp") == 0) {
                String[] tokens = tvQueryResponse.split(" ");
                if (tokens.length > 4) {
                    tvVersion = tokens[2];
                    // Case-insensitive. For example "mb130" becomes "MB130", starts with MB1 and
                    // is rejected, while "MB90" passes.
                    if (tvVersion != null && (tvVersion.toUpperCase().startsWith("MB1") || tvVersion.toUpperCase().contains("MB97"))) {
                        result = false;
                    } else if (tvVersion == null && isDebugBuild()) {
                        TVDetector.LOGGER.log(Level.FINE, "TVDetector.java : version returns Null");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Delivers on the main thread. A TV with a null MAC is still in tvs, so its later replies are
     * ignored, but the listener never hears of it.
     */
    private void notifyTvFound(final TV tv) {
        //Return TV to UI thread
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (tv.getMacAddress() != null) {
                    listener.onTVFound(tv);
                }
            }
        });
    }

    /**
     * Must be called with the parser on the locale start tag; it returns with the parser on the
     * matching end tag.
     */
    private static MB100TV parseLocale(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "locale");
        // Defaults apply to any child that is missing or empty; most become the string "NULL"
        // rather than null.
        String name = "NULL";
        String is3DActive = "NULL";
        String browserType = "NULL";
        String tvVersion = "NULL";
        String softwareVersion = "NULL";
        String macAddress = "NULL";
        String dialVersion = "1";
        String alexaEnabled = "0";
        String verificationKey = "NULL";
        String quiUI = "0";
        String psid = "NULL";

        // For each known child that has text, the trimmed text is stored and nextTag moves the
        // parser to that child's end tag, so the loop's next() continues at the following sibling.
        // An empty child yields END_TAG at once and keeps its default.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String elementName = parser.getName();
            if (elementName.equals("name")) {
                if (parser.next() == XmlPullParser.TEXT) {
                    name = parser.getText().trim();
                    parser.nextTag();
                }
            } else if (elementName.equals("is_3D_active")) {
                if (parser.next() == XmlPullParser.TEXT) {
                    is3DActive = parser.getText().trim();
                    parser.nextTag();
                }
            } else if (elementName.equals("browser_type")) {
                if (parser.next() == XmlPullParser.TEXT) {
                    browserType = parser.getText().trim();
                    parser.nextTag();
                }
            } else if (elementName.equals("tv_version")) {
                if (parser.next() == XmlPullParser.TEXT) {
                    tvVersion = parser.getText().trim();
                    parser.nextTag();
                }
            } else if (elementName.equals("software_version")) {
                if (parser.next() == XmlPullParser.TEXT) {
                    softwareVersion = parser.getText().trim();
                    parser.nextTag();
                }
            } else if (elementName.equals("mac")) {
                if (parser.next() == XmlPullParser.TEXT) {
                    macAddress = parser.getText().trim();
                    parser.nextTag();
                }
            } else if (elementName.equals("dial_version")) {
                if (parser.next() == XmlPullParser.TEXT) {
                    dialVersion = parser.getText().trim();
                    parser.nextTag();
                }
            } else if (elementName.equals("alexa_enabled")) {
                if (parser.next() == XmlPullParser.TEXT) {
                    alexaEnabled = parser.getText().trim();
                    parser.nextTag();
                }
            } else if (elementName.equals("verificationKey")) {
                if (parser.next() == XmlPullParser.TEXT) {
                    verificationKey = parser.getText().trim();
                    parser.nextTag();
                }
            } else if (elementName.equals("quiUI")) {
                if (parser.next() == XmlPullParser.TEXT) {
                    quiUI = parser.getText().trim();
                    parser.nextTag();
                }
            } else if (elementName.equals("C_ID")) {
                if (parser.next() == XmlPullParser.TEXT) {
                    psid = parser.getText().trim();
                    parser.nextTag();
                }
            } else {
                // Unknown children are skipped whole, nested content included.
                skipElement(parser);
            }
        }

        if (name == null) name = "NULL";
        if (is3DActive == null) is3DActive = "NULL";
        if (browserType == null) browserType = "NULL";
        if (tvVersion == null) tvVersion = "NULL";
        if (softwareVersion == null) softwareVersion = "NULL";
        if (macAddress == null) macAddress = "NULL";
        if (verificationKey == null) verificationKey = "NULL";
        if (quiUI == null) quiUI = "0";
        if (dialVersion == null) dialVersion = "1";
        if (alexaEnabled == null) alexaEnabled = "0";
        if (psid == null) psid = "NULL";

        MB100TV tv;

        // An exact, case-sensitive "mb97" selects MB97TV, which gets no dial version. Otherwise
        // the first character of dial_version is parsed: "2.1" gives 2 and passes true, "1" passes
        // false. A non-digit first character throws NumberFormatException out of this method.
        if (tvVersion.equals("mb97")) {
            tv = new MB97TV();
        } else {
            int dialVersionInt = Integer.parseInt(dialVersion.substring(0, 1));
            tv = new MB100TV(dialVersionInt > 1);
            tv.setDialVersion(dialVersion);
        }

        tv.setName(name);
        tv.setIs3DActive((is3DActive != null && is3DActive.equals("1")));
        // Browser code "1" maps to Opera. Anything else, including the "NULL" default, maps to
        // Access.
        tv.setBrowserType((browserType != null && browserType.equals("1")) ? TV.BrowserType.OPERA : TV.BrowserType.ACCESS);
        tv.setSoftwareVersionCode(TV.parseVersionCode(softwareVersion));
        tv.setMacAddress(macAddress);
        tv.setAlexaEnabled(alexaEnabled != null && alexaEnabled.equals("1"));
        // The stored model name is the tv_version text. The verify-key rules below match
        // substrings of it case-sensitively.
        tv.setModelName(tvVersion);
        tv.setQuiUI(quiUI);
        tv.setPsid(psid);

        //Verifiy Key check
        String verifyKey = "NULL";
        // The key from the XML is kept only for the model and software-version combinations below;
        // otherwise it stays "NULL". The version is split on dots, so "1.23.4" gives 1, 23 and 4.
        try {
            String[] versions = softwareVersion.split("\\.");

            if (tvVersion != null) {

                // Examples for MB211: "1.22.9" has minor 22, below 23, so no key. "0.60.0" keeps
                // the key. Major 2 or higher always keeps it.
                if (tvVersion.contains("MB211")) { //model number is generic to all MB211 models
                    if (Integer.parseInt(versions[0]) == 1) {
                        if (Integer.parseInt(versions[1]) >= 23) {
                            verifyKey = verificationKey;
                        }
                    } else if (Integer.parseInt(versions[0]) == 0) {
                        if (Integer.parseInt(versions[1]) >= 60) {
                            verifyKey = verificationKey;
                        }
                    } else {
                        verifyKey = verificationKey;
                    }
                } else if (tvVersion.contains("MB130")) { //model number is generic to all MB130 models
                    // For MB130: 5.x never has a key. 4.x needs minor 29 or more. 3.x needs minor
                    // 71 or more, or exactly 3.62 with patch 17 or more, so "3.62.17" keeps the
                    // key while "3.62.16" and "3.65.0" do not. Other majors keep it.
                    if (Integer.parseInt(versions[0]) == 5) {
                        //no verify key for version 5.x.y
                    }else if (Integer.parseInt(versions[0]) == 4) {
                        if (Integer.parseInt(versions[1]) >= 29) {
                            verifyKey = verificationKey;
                        }
                    } else if (Integer.parseInt(versions[0]) == 3) {
                        if (Integer.parseInt(versions[1]) >= 71) {
                            verifyKey = verificationKey;
                        }else if (Integer.parseInt(versions[1]) == 62){
                            if (Integer.parseInt(versions[2]) >= 17) {
                                verifyKey = verificationKey;
                            }
                        }
                    } else {
                        verifyKey = verificationKey;
                    }
                } else if (tvVersion.contains("MB110") || tvVersion.contains("MB100")) {
                    //MB110 and MB100 models don't support verify key at all.
                    verifyKey = "NULL";
                } else {
                    // Any model not named above keeps the key.
                    verifyKey = verificationKey;
                }
            } else if (isDebugBuild()) {
                TVDetector.LOGGER.log(Level.FINE, "VSRendererController.java : tvVersion returns Null");
            }
        } catch (Exception e) {
            // A parse failure, such as the "NULL" software version default or a version with fewer
            // parts than are read, leaves verifyKey at "NULL".
            e.printStackTrace();
        }

        tv.setVerificationKey(verifyKey);
        return tv;
    }

    private static MB100TV parseDeviceDescription(DeviceDescription dd) {
        if (isDebugBuild()) Log.d("TVDetector", "dd.xml = " + dd.xmlBody);
        MB100TV result = null;

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(dd.xmlBody));
            parser.nextTag();
            // The document must start with a root element. Each locale child replaces the result,
            // so the last one wins. Null is returned if there is no locale or the XML fails to
            // parse. Runtime exceptions from parseLocale pass up to fetchDeviceDescription.
            parser.require(XmlPullParser.START_TAG, null, "root");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("locale")) {
                    result = parseLocale(parser);
                    result.setAppsUrl(dd.appsUrl);
                    result.setOnline(true);
                } else {
                    skipElement(parser);
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting to find the element's own end tag. For <a><b/></a>: start at depth 1, <b>
        // makes 2, </b> makes 1, </a> makes 0. The parser is left on </a>, so the caller's next()
        // continues after it.
        int depth = 1;
        while (depth != 0) {
            int next = parser.next();
            switch (next) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Synchronized because it is called both from the user side and from the probe thread at
     * timeout. Each call posts onTvDetectionStopped, which is why the probe thread checks the flag
     * before calling it.
     */
    public synchronized void stopSearch(final boolean userInitiated) {
        if (isDebugBuild()) Log.d("TVDetector", "stopTVSearch");

        // Closing the sockets is what unblocks the listener threads, whose receive then throws a
        // SocketException.
        if (tcpSocket != null) {
            tcpSocket.close();
        }

        if (dialSocket != null) {
            dialSocket.close();
        }

        searching = false;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTvDetectionStopped(userInitiated);
            }
        });
    }

    @Override
    public void run() {
        // Order matters here: the sockets and the broadcast address must exist before the packets
        // are built, and all of them before the workers that use them start. A socket creation
        // failure is only logged, and setup continues.
        tvs = new CopyOnWriteArrayList<TV>();

        searching = true;
        if (isDebugBuild()) Log.d("TVDetector", "Background operations start");
        try {
            tcpSocket = new DatagramSocket();
            tcpSocket.setBroadcast(true);
            dialSocket = new DatagramSocket();
            dialSocket.setBroadcast(true);
        } catch (SocketException e) {
            if (isDebugBuild()) Log.d("TVDetector", "SocketException while setting broadcast(true)");
            e.printStackTrace();
        }

        broadcastAddress = NetworkAddresses.getBroadcastAddress(NetworkAddresses.getLocalAddress());
        if (isDebugBuild()) Log.d("TVDetector", "Broadcast address for TCP TVs = " + broadcastAddress);

        tcpProbePacket = createVersionQueryPacket();
        dialProbePacket = createDialSearchPacket();

        // run returns right after starting the three workers; detection then continues on their
        // threads.
        sendProbes();
        listenForTcpTvs();
        listenForDialTvs();
    }
}
