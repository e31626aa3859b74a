package com.welderia.smartcenter.data.eyeq_api

import android.content.Context
import com.welderia.smartcenter.data.db_entities.DBCH
import com.welderia.smartcenter.data.db_entities.DBProgram
import com.welderia.supertvcommunicator.VSChannelFromTV
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/** The guide's two downloads from the EPG server (see GNBase): the TV's channels and their programmes. */
object EyeqUtil {

    internal fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    /** "user=<id>", asking the server for an id first if there is none yet */
    internal fun userQuery(): String = "user=" + enc(GNBase.userId ?: GNBase().getUserID() ?: "")

    /**
     * GET <base>/channels?user=..&name=<channel name>&name=.. answers
     * {"CHANNELS": [{"NAME", "GN_ID", "LOGO", "WIDTH", "HEIGHT", "V_ID"}]}: the server's channel
     * for each TV channel it knows by name. Unknown channels are left out; null when the request fails.
     */
    fun downloadChannels(context: Context, tvMac: String, channels: List<VSChannelFromTV>): List<DBCH>? {
        val named = channels.filter { !it.name.isNullOrBlank() }
        if (named.isEmpty()) return null
        val url = GNBase.baseUrl + "/channels?" + userQuery() + named.joinToString("") { "&name=" + enc(it.name) }
        val body = GNBase().get(url, GNBase.TIMEOUT) ?: return null
        return try {
            val found = JSONObject(body).getJSONArray("CHANNELS")
            val byName = HashMap<String, JSONObject>()
            for (i in 0 until found.length()) {
                val match = found.getJSONObject(i)
                byName[match.getString("NAME")] = match
            }
            named.mapNotNull { ch ->
                byName[ch.name]?.let {
                    DBCH(it.getString("GN_ID"), tvMac, it.optString("LOGO"), ch.serviceRSN, ch.name,
                        ch.serviceHandle, ch.onID, ch.tsID, ch.getsID(), ch.type, ch.networkName,
                        it.optString("WIDTH", "0"), it.optString("HEIGHT", "0"), it.optString("V_ID"))
                }
            }
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * GET <base>/programs?user=..&gn_id=<channel>&gn_id=.. answers {"PROGRAMS": [{"GN_ID",
     * "TVCHANNEL_GN_ID", "TITLE", "TITLE_SUB", "URL_IMAGE", "START", "END" (ms since the epoch),
     * "RANK", "LISTING", "DATE_PRODUCTIONEND", "IPGCATEGORY_L1_ID", "IPGCATEGORY_L2_ID"}]}.
     * Gives each channel its programmes by start time; null when there is nothing to ask or the request fails.
     */
    fun downloadPrograms(context: Context, channels: List<DBCH>?): Map<DBCH, List<DBProgram>>? {
        if (channels.isNullOrEmpty()) return null
        val url = GNBase.baseUrl + "/programs?" + userQuery() + channels.joinToString("") { "&gn_id=" + enc(it.gn_id) }
        val body = GNBase().get(url, GNBase.TIMEOUT) ?: return null
        return try {
            val found = JSONObject(body).getJSONArray("PROGRAMS")
            val programs = ArrayList<JSONObject>()
            for (i in 0 until found.length()) programs.add(found.getJSONObject(i))
            val result = LinkedHashMap<DBCH, List<DBProgram>>()
            for (ch in channels) {
                result[ch] = programs.filter { it.getString("TVCHANNEL_GN_ID") == ch.gn_id }.map {
                    DBProgram(it.getString("GN_ID"), ch.gn_id, it.getString("TITLE"), it.optString("TITLE_SUB"),
                        it.optString("URL_IMAGE"), ch.logo, ch.name ?: "", it.getLong("START"), it.getLong("END"),
                        it.optInt("RANK"), it.optString("LISTING"), it.optString("DATE_PRODUCTIONEND"),
                        it.optString("IPGCATEGORY_L1_ID"), it.optString("IPGCATEGORY_L2_ID"))
                }.sortedBy { it.startMsUTC }
            }
            result
        } catch (e: JSONException) {
            null
        }
    }
}
