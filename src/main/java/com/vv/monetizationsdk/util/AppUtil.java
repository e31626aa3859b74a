/*
 * File and network helpers for the campaign downloaders and the database cleanup. mediaFile builds
 * paths under the app's private files directory. download fetches a URL, passed through serverUrl,
 * into a temporary .part file and renames it to its final name only after the whole body was read.
 */
package com.vv.monetizationsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUtil {
    private static final String TAG = AppUtil.class.getName();

    /**
     * Returns false when the connectivity service or the active network is missing.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A campaign media file in the app's storage: files/<folder>/<name>. */
    public static File mediaFile(Context context, String folder, String name) {
        // mkdirs runs on every call, so the folder exists before a download writes into it; its
        // result is not checked, since an existing folder also makes it return false.
        File dir = new File(context.getFilesDir(), folder);
        dir.mkdirs();
        return new File(dir, name);
    }

    public static File videoFile(String videoName) {
        // Uses the application context held by General, so it needs General.onCreate to have set
        // the instance first.
        return mediaFile(General.app().getContext(), "videos", videoName);
    }

    public static void removeVideo(String videoName) {
        if (videoName != null && !videoName.isEmpty()) {
            videoFile(videoName).delete();
        }
    }

    /**
     * The campaign server's URL, or, when the system property smartcenter.campaign.server is set
     * (e.g. "http://127.0.0.1:8090"), the same path and query on that server.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("smartcenter.campaign.server");
        if (server == null) {
            return url;
        }
        try {
            // getFile keeps the path and the query, so a URL with path /c/v.mp4 and query x=1
            // becomes server + "/c/v.mp4?x=1".
            return server + new URL(url).getFile();
        } catch (java.net.MalformedURLException e) {
            // An unparsable url comes back unchanged, and the caller's own URL parsing reports it.
            return url;
        }
    }

    /** GETs url (through serverUrl) into file; true when the whole body was stored. */
    public static boolean download(String url, File file) {
        // Writing to name + ".part" keeps a half-fetched body from appearing under the final name,
        // which the video checks test with isFile.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            // getInputStream throws for HTTP error statuses; the catch then deletes the partial
            // file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // If renameTo fails, the method returns false and the .part file stays where it is.
            return part.renameTo(file);
        } catch (Exception e) {
            Log.e(TAG, "Download of " + url + " failed: " + e);
            part.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
