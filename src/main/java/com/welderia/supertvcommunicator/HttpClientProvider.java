/*
 * Builds a new Apache DefaultHttpClient on each call, with connect and socket-read timeouts of
 * 5000 ms each, so a request to a silent host fails instead of hanging.
 */
package com.welderia.supertvcommunicator;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/** The HTTP client that fetches a DIAL TV's device description. */
final class HttpClientProvider {
    private static final int TIMEOUT_MS = 5000;

    private HttpClientProvider() {
    }

    static DefaultHttpClient createClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MS);
        return client;
    }
}
