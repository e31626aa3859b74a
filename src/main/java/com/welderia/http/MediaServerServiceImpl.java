/*
 * Serves local files over plain HTTP to other devices on the network. onStartCommand replaces the
 * served set from the intent and, when the port has changed, reopens the listening socket and
 * starts an accept thread. Each client is handled on its own thread by answer, which reads the
 * request line and any Range header, looks the file up by its decoded last path segment, and
 * writes headers with head and bytes with copy. The files map is shared between the start command
 * and the client threads, so it is a concurrent map, and every response closes the connection.
 */
package com.welderia.http;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's small HTTP/1.1 media server. It serves the files named in the start intent's
 * "serveList" extra (absolute paths), each at "/" + its URL-encoded file name, on the port that
 * Util.getFreePortNumber() last gave out. GET and HEAD, with single byte ranges.
 */
public class MediaServerServiceImpl extends Service {
    private static final String TAG = "MediaServer";
    /**
     * Matches one range only: start-end, start- (to the end) or -N (the last N bytes). A header
     * listing several ranges with commas does not match, so the whole file is sent.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /**
     * Keyed by file name alone, so of two paths with the same name the later one wins.
     */
    private final Map<String, File> files = new ConcurrentHashMap<>();
    private ServerSocket serverSocket;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra leaves nothing served.
        String[] serveList = intent == null ? null : intent.getStringArrayExtra("serveList");
        // Clearing first makes each start replace the served set rather than add to it.
        files.clear();
        if (serveList != null) {
            for (String path : serveList) {
                if (path != null) files.put(new File(path).getName(), new File(path));
            }
        }
        // Reopens only when no socket exists or Util.lastPort names another port; a repeated start
        // on the same port keeps the running server and only swaps the files.
        if (serverSocket == null || serverSocket.getLocalPort() != Util.lastPort) {
            close();
            try {
                serverSocket = new ServerSocket();
                // Lets the new socket bind a port whose old connections are still in TIME_WAIT; it
                // has to be set before bind.
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(Util.lastPort));
                // The accept thread holds this socket rather than the field, so close() can null
                // the field while closing the socket still ends that thread's loop.
                final ServerSocket listening = serverSocket;
                new Thread(() -> accept(listening), "MediaServer").start();
            } catch (IOException e) {
                // After a failed bind the unbound socket reports port -1, so the next start tries
                // again.
                Log.e(TAG, "cannot listen on port " + Util.lastPort, e);
            }
        }
        // If the process is killed, the system does not recreate the service until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    /**
     * Closing the listening socket makes accept throw in its thread, which then returns; client
     * sockets already open are left as they are.
     */
    private void close() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        serverSocket = null;
    }

    private void accept(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                Socket socket = listening.accept();
                // One thread per client, so a slow transfer does not hold up new connections.
                new Thread(() -> answer(socket), "MediaServer-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answer(Socket socket) {
        // Closes the client socket after every response, which matches the Connection: close
        // header.
        try (Socket s = socket) {
            // ISO-8859-1 maps each byte to exactly one char, so header bytes are read unchanged.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) return;
            String range = null;
            // Reads headers up to the blank line; the name is matched without case, and of several
            // Range headers the last one wins.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.regionMatches(true, 0, "Range:", 0, 6)) range = line.substring(6).trim();
            }
            // "GET /a%20b.mp4 HTTP/1.1" splits into method, path and version, and the file key
            // becomes "a b.mp4".
            String[] parts = requestLine.split(" ");
            OutputStream out = s.getOutputStream();
            if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
                head(out, "405 Method Not Allowed", "text/plain", 0, null);
                return;
            }
            String path = parts[1];
            int query = path.indexOf('?');
            if (query >= 0) path = path.substring(0, query);
            // Only the last segment counts, so /dir/name finds the same file as /name; URLDecoder
            // also turns '+' into a space.
            File file = files.get(URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8"));
            // Also answers 404 for a listed file that has been deleted since.
            if (file == null || !file.isFile()) {
                head(out, "404 Not Found", "text/plain", 0, null);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            if (type == null) type = "application/octet-stream";
            long length = file.length();
            long start = 0;
            long end = length - 1;
            Matcher m = range == null ? null : RANGE.matcher(range);
            // "bytes=-", with both parts empty, is treated as no range and gets the whole file.
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    // For bytes=-500 on a 2000-byte file, start is 1500 and end 1999; a suffix
                    // larger than the file starts at 0.
                    start = Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    // bytes=100- runs to the end, and bytes=100-99999 on a 2000-byte file is
                    // clipped to end 1999.
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
                }
                // A start past the end, such as bytes=5000- on 2000 bytes, gets 416. An empty file
                // has end -1, so any range on it does too.
                if (start > end) {
                    head(out, "416 Range Not Satisfiable", type, 0, "bytes */" + length);
                    return;
                }
                // Content-Length is end - start + 1, so 1500-1999 sends 500 bytes.
                head(out, "206 Partial Content", type, end - start + 1, "bytes " + start + "-" + end + "/" + length);
            } else {
                head(out, "200 OK", type, length, null);
            }
            // HEAD gets the same headers as GET but no body.
            if (parts[0].equals("GET")) copy(file, start, end - start + 1, out);
            out.flush();
        } catch (IOException e) {
            // A client that drops mid-transfer ends up here and is only logged.
            Log.d(TAG, "client: " + e);
        }
    }

    /**
     * Content-Length is sent on every response, 0 for errors, so the client knows no body follows.
     */
    private static void head(OutputStream out, String status, String type, long length, String contentRange) throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n")
                .append("Content-Type: ").append(type).append("\r\n")
                .append("Content-Length: ").append(length).append("\r\n")
                .append("Accept-Ranges: bytes\r\n")
                .append("Connection: close\r\n");
        if (contentRange != null) h.append("Content-Range: ").append(contentRange).append("\r\n");
        out.write(h.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Copies count bytes from offset start. A read that hits end of file, because the file shrank
     * after its length was taken, ends the loop early.
     */
    private static void copy(File file, long start, long count, OutputStream out) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            byte[] buffer = new byte[64 * 1024];
            while (count > 0) {
                // Math.min limits the last read to the bytes still owed, and the value fits an int
                // because it is at most 65536.
                int n = raf.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) break;
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }
}
