package com.welderia.http;

import java.io.IOException;
import java.net.ServerSocket;

public final class Util {
    /** The port last handed out; MediaServerServiceImpl serves on it, as the URLs built with it expect. */
    static volatile int lastPort;

    private Util() {
    }

    /** Asks the system for a free TCP port and remembers it for the media server. */
    public static int getFreePortNumber() {
        try (ServerSocket socket = new ServerSocket(0)) {
            lastPort = socket.getLocalPort();
        } catch (IOException e) {
            lastPort = 8192;
        }
        return lastPort;
    }
}
