package com.welderia.supertvcommunicator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.welderia.supertvcommunicator.common.AppExtensionsKt.isDebugBuild;

/**
 * The app's link to its current TV: finds TVs (TVDetector), holds the TV commands go to, and
 * sends them. Commands go one at a time as text lines on a TCP connection to the TV's command
 * port, each answered by one reply line (BaseCommand); touchpad moves have their own connection.
 * A connection opens on the first command and is reopened when it breaks.
 */
public final class VSSuperTVCommunicator {
    static final int CONNECT_TIMEOUT_MS = 3000;
    static final int READ_TIMEOUT_MS = 5000;

    private static VSSuperTVCommunicator instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Connection commandConnection = new Connection();
    private final Connection touchPadConnection = new Connection();
    private volatile TV tv;
    private Context context;
    private TVDetector detector;

    private VSSuperTVCommunicator() {
    }

    public static synchronized VSSuperTVCommunicator getInstance() {
        if (instance == null) instance = new VSSuperTVCommunicator();
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /** The TV commands go to, or null. */
    public TV getTV() {
        return tv;
    }

    /** Sets the TV commands go to; the links to another TV are closed. */
    public void setTV(TV tv) {
        if (tv != this.tv) {
            endConnection();
            closeTouchPadConnection();
        }
        this.tv = tv;
    }

    /**
     * Searches the network for TVs for 10 s, reporting to listener on the main thread; a search
     * under way is stopped first.
     */
    public synchronized void startTVSearch(TVDetectionListener listener) {
        stopTVSearch();
        detector = new TVDetector(listener);
        new Thread(detector, "TVDetector").start();
    }

    /** Stops the search under way, if any (its listener hears onTvDetectionStopped(true)). */
    public synchronized void stopTVSearch() {
        if (detector != null) {
            detector.stopSearch(true);
            detector = null;
        }
    }

    /** Sends command off the main thread; its callbacks come on the main thread. */
    void send(final BaseCommand command) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String reply = command.exchange(VSSuperTVCommunicator.this);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            command.onResponseReady(reply);
                        }
                    });
                } catch (Exception e) {
                    if (isDebugBuild()) Log.d("VSSuperTVCommunicator", command.getName() + " failed: " + e);
                    final BaseCommand.StatusCode code = e instanceof NoTvException ? BaseCommand.StatusCode.NO_TV
                            : e instanceof SocketTimeoutException ? BaseCommand.StatusCode.TIMEOUT
                            : BaseCommand.StatusCode.CONNECTION_ERROR;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            command.onFailure(code);
                        }
                    });
                }
            }
        });
    }

    /** Sends command on the calling thread (not the main one) and returns the TV's reply line. */
    public String sendAndWait(BaseCommand command) throws IOException {
        return command.exchange(this);
    }

    String exchange(String line, boolean touchPad) throws IOException {
        TV current = tv;
        if (current == null) throw new NoTvException();
        return (touchPad ? touchPadConnection : commandConnection).exchange(current, line);
    }

    /**
     * Reads the reply to GET_ACTIVE_CHANNEL_LIST: channels separated by ';', each
     * "number|name|serviceHandle|onID|tsID|sID|type|networkName". Null when there is no list
     * ("NULL") or it does not read.
     */
    public List<VSChannelFromTV> parseGetActiveChannelListResponse(String response) {
        if (response == null || response.trim().isEmpty() || response.equals("NULL")) return null;
        ArrayList<VSChannelFromTV> channels = new ArrayList<>();
        try {
            for (String entry : response.split(";")) {
                if (entry.trim().isEmpty()) continue;
                String[] f = entry.split("\\|", -1);
                channels.add(new VSChannelFromTV(Integer.parseInt(f[0].trim()), f[1], Integer.parseInt(f[2].trim()),
                        Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()),
                        Integer.parseInt(f[6].trim()), f[7]));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return channels;
    }

    public void closeTouchPadConnection() {
        touchPadConnection.close();
    }

    /** Closes the command link once the commands already queued have gone out on it, and waits for that. */
    public void endConnection() {
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    commandConnection.close();
                }
            }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException ignored) {
        }
    }

    /** Stops a search under way and forgets the current TV. */
    public void doCleanup() {
        stopTVSearch();
        setTV(null);
    }

    private static final class NoTvException extends IOException {
        NoTvException() {
            super("No TV is selected");
        }
    }

    /** One TCP link to a TV's command port. close() may come from any thread and ends a wait for a reply. */
    private static final class Connection {
        private volatile Socket socket;
        private BufferedReader in;
        private Writer out;
        private volatile TV target;

        synchronized String exchange(TV tv, String line) throws IOException {
            boolean reused = socket != null && target == tv;
            if (!reused) open(tv);
            try {
                return writeAndRead(line);
            } catch (IOException e) {
                close();
                // A kept link may have been dropped by the TV since the last command: retry once on a new one.
                if (!reused || e instanceof SocketTimeoutException) throw e;
                open(tv);
                try {
                    return writeAndRead(line);
                } catch (IOException again) {
                    close();
                    throw again;
                }
            }
        }

        private String writeAndRead(String line) throws IOException {
            out.write(line + "\n");
            out.flush();
            String reply = in.readLine();
            if (reply == null) throw new EOFException("The TV closed the connection");
            return reply;
        }

        private void open(TV tv) throws IOException {
            close();
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(tv.getIpAddress(), tv.getPort()), CONNECT_TIMEOUT_MS);
                s.setSoTimeout(READ_TIMEOUT_MS);
                in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException e) {
                s.close();
                throw e;
            }
            socket = s;
            target = tv;
        }

        void close() {
            Socket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            socket = null;
            target = null;
        }
    }
}
