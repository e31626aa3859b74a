/*
 * Sends one form POST and returns the response as text. invokeWebService encodes the pairs, passes
 * the URL through AppUtil.serverUrl, writes the body, then reads the whole response into memory
 * and decodes it as UTF-8. The connection is disconnected whether the call succeeds or throws, and
 * flag appears only in the debug log line.
 */
package com.vv.monetizationsdk.wsconnector;

import android.util.Log;

import com.vv.monetizationsdk.util.AppUtil;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/** POSTs a form (application/x-www-form-urlencoded, UTF-8) to the campaign server. */
public class POSTHttpConnector {
    private static final String TAG = POSTHttpConnector.class.getName();
    private final String url;
    /**
     * Kept by reference; the form is built from whatever the list holds when invokeWebService
     * runs.
     */
    private final List<NameValuePair> pairs;
    /** The request's flag resource (flag_sync_data / flag_sync_spinner), logged with each call. */
    private final int flag;

    public POSTHttpConnector(String url, List<NameValuePair> pairs, int flag) {
        this.url = url;
        this.pairs = pairs;
        this.flag = flag;
    }

    /** The response body; throws on a network error or an HTTP error status. */
    public String invokeWebService() throws IOException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : pairs) {
            // Pairs are joined with '&' and each name and value is URL-encoded: name "a b" with
            // value "x=y" becomes a+b=x%3Dy.
            if (form.length() > 0) form.append('&');
            // A null value is sent empty, giving "name=".
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
        }
        String target = AppUtil.serverUrl(url);
        Log.d(TAG, "POST (flag " + flag + ") " + target);
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // setDoOutput must be set before getOutputStream, and the body must be written before
            // the response is read.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // getInputStream throws IOException for statuses of 400 and above, so an error body is
            // never returned as a result.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // Decoding only after all bytes are collected keeps a multi-byte UTF-8 character
                // from being split across two buffer reads.
                return body.toString("UTF-8");
            }
        } finally {
            // Runs after the return and after an exception alike.
            connection.disconnect();
        }
    }
}
