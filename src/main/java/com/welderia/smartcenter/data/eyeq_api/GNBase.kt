package com.welderia.smartcenter.data.eyeq_api

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Client of the EPG server: its base URL, the user id the server hands out, and blocking GETs that
 * answer JSON. The base URL can be pointed elsewhere (e.g. a local stand-in) with the Java system
 * property smartcenter.epg.url.
 */
class GNBase {

    companion object {
        private const val DEFAULT_URL = "https://eyeq.example/api"
        val baseUrl: String
            get() = System.getProperty("smartcenter.epg.url", DEFAULT_URL)

        /** the last user id the server gave */
        @Volatile
        var userId: String? = null
            private set

        internal const val TIMEOUT = 15000
    }

    /** GET <base>/register answers {"USER_ID": "..."}; on failure the last id is kept. */
    fun getUserID(): String? {
        get("$baseUrl/register", TIMEOUT)?.let { body ->
            try {
                userId = JSONObject(body).getString("USER_ID")
            } catch (e: JSONException) {
                Log.w("GNBase", "bad register answer", e)
            }
        }
        return userId
    }

    /** GETs url; onOk gets the body of a 200 answer, onFail is called otherwise. */
    fun sendBlocking(url: String, onOk: (String) -> Unit, onFail: () -> Unit, timeout: Int) {
        val body = get(url, timeout)
        if (body != null) onOk(body) else onFail()
    }

    /** The body of a 200 answer to GET url, or null. */
    internal fun get(url: String, timeout: Int): String? = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = timeout
        connection.readTimeout = timeout
        try {
            if (connection.responseCode == HttpURLConnection.HTTP_OK)
                connection.inputStream.bufferedReader().use { it.readText() }
            else null
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        Log.w("GNBase", "EPG request failed: $url", e)
        null
    }
}
