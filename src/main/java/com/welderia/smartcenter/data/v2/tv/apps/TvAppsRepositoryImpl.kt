/*
 * Loads the TV's list of applications from one of three sources and publishes it through two
 * LiveData holders. loadApplications checks connectivity and then picks a source: a fixed list for
 * one TV brand, an XML feed keyed by the TV's MAC address, or a JSON document at the given url.
 * Each reader returns whatever entries it could read and prints errors instead of throwing. An
 * empty or null result is therefore the only failure signal, and in that case nothing is posted.
 * On success the full list and its first eight entries are posted one after the other.
 */
package com.welderia.smartcenter.data.v2.tv.apps

import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welderia.smartcenter.Brand
import com.welderia.smartcenter.domain.entities.Application
import com.welderia.smartcenter.utilities.NetworkUtils
import com.welderia.smartcenter.utilities.app.isDebugBuild
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class TvAppsRepositoryImpl(applicationContext: Context) : TvAppsRepository {
    private val context: Context = applicationContext
    /**
     * Both holders are written only with postValue from loadApplications and stay unset until a
     * load succeeds.
     */
    private val allApps = MutableLiveData<List<Application>>()
    private val mostUsedApps = MutableLiveData<List<Application>>()

    override fun getAllAppObservable(): LiveData<List<Application>> = allApps

    override fun getMostUsedAppObservable(): LiveData<List<Application>> = mostUsedApps

    /**
     * Returns false without posting when offline, when no TV or MAC address is known, or when the
     * chosen source yields no entries, so earlier posted lists remain. The blocking network and
     * XML calls run on the calling thread.
     */
    @WorkerThread
    override suspend fun loadApplications(url: String?): Boolean {
        if (!NetworkUtils.hasInternetConnected(context)) return false

        // A missing url or the "NULL"/"xml" markers select the XML portal feed, or the built-in list on MEDION TVs
        val parsedApps: ArrayList<Application>? = when {
            url == null || url == "NULL" || url == "xml" ->
             when {
                 // With no TV the name is null, the case-insensitive comparison is false, and the
                 // else branch then yields null because there is no MAC address.
                 VSSuperTVCommunicator.getInstance().tv?.name.equals(Brand.MEDION.name, ignoreCase = true) -> {
                     // The built-in list is returned only if the TV reports a MAC address.
                     VSSuperTVCommunicator.getInstance().tv?.macAddress?.let {
                         defaultMedionApplications()
                     }
                 }
                 else -> VSSuperTVCommunicator.getInstance().tv?.macAddress?.let {
                     loadPortalApplications(it)
                 }
             }

            else -> url?.let { fetchJsonApplications(it) }
        }
        if (parsedApps.isNullOrEmpty()) return false
        allApps.postValue(parsedApps)
        // For example, a 12-entry list posts all 12 entries to allApps and entries 0 to 7 to
        // mostUsedApps, while a 5-entry list posts the same 5 entries to both.
        mostUsedApps.postValue(takeTopEight(parsedApps))
        return true
    }

    /**
     * take does not throw on short lists; it returns the whole list when there are fewer than
     * eight entries.
     */
    private fun takeTopEight(list: List<Application>): List<Application> = list.take(8)

    private fun loadPortalApplications(mac: String): ArrayList<Application> {
        // System property smartcenter.apps.url points the apps server elsewhere (runs and tests)
        var appUrl = System.getProperty("smartcenter.apps.url", "https://portal.example") + "/allow/ws/vrservice.ashx?mac=$mac"
        if (isDebugBuild()) Log.d("Portal Parser", "GetPortalUrlCommand: $appUrl")
        val applications = ArrayList<Application>()
        try {
            val dbFactory = DocumentBuilderFactory.newInstance()
            val dBuilder = dbFactory.newDocumentBuilder()
            // parse fetches and parses the feed in one blocking call; any network or XML error
            // jumps to the catch, and entries already added are kept.
            val doc = dBuilder.parse(appUrl)
            doc.documentElement.normalize()
            // Each element named Applications is one entry, and the first name, logo_url, url and
            // id children inside it supply the fields.
            val nList: NodeList = doc.getElementsByTagName("Applications")
            for (idx in 0 until nList.length) {
                val nNode = nList.item(idx)
                if (nNode.nodeType == Node.ELEMENT_NODE) {
                    val eElement = nNode as Element
                    // An entry without one of its tags or a numeric id is skipped.
                    val name = eElement.getElementsByTagName("name").item(0)?.textContent ?: continue
                    val logo = eElement.getElementsByTagName("logo_url").item(0)?.textContent ?: continue
                    val url = eElement.getElementsByTagName("url").item(0)?.textContent ?: continue
                    // An id of "42" becomes 42, while "abc" gives null from toIntOrNull and the
                    // entry is dropped.
                    val id = eElement.getElementsByTagName("id").item(0)?.textContent?.toIntOrNull() ?: continue
                    applications.add(Application(id, name, url, logo))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return applications
    }

    private fun fetchJsonApplications(url: String): ArrayList<Application>? {
        try {
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Accept-Encoding", "utf-8")
                .build()

            val client = OkHttpClient()
            // execute blocks until the response arrives; any exception, including a body that is
            // not a JSON object, returns null.
            val response = client.newCall(request).execute()
            val jsonData = response.body!!.string()
            return parseJsonApplications(JSONObject(jsonData))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Expects an object holding an appData array of objects, each with url, logo, id and name; a
     * missing appData yields an empty list.
     */
    private fun parseJsonApplications(rootObject: JSONObject): ArrayList<Application> {
        val applications = ArrayList<Application>()
        try {
            val appDataArray = rootObject.getJSONArray("appData")
            for (i in 0 until appDataArray.length()) {
                val oneObject = appDataArray.getJSONObject(i)
                // Because each entry has its own try, one malformed entry is skipped while the
                // rest still load.
                try {
                    val url = oneObject.getString("url")
                    val logo = oneObject.getString("logo")
                    // toInt keeps only the low 32 bits, so an id outside the Int range wraps.
                    val id = oneObject.getLong("id").toInt()
                    val name = oneObject.getString("name")
                    applications.add(Application(id, name, url, logo))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return applications
    }

    private fun defaultMedionApplications(): ArrayList<Application> {
        // Three fixed entries in this order, so all three also appear in the most-used list.
        return arrayListOf(
            Application(
                99, "Partner Portal",
                "http://apps.example","https://content.example/images/logos/partner_logo.png"
            ),
            Application(
                61,"Netflix", "http://www.portal.example/swf/netflix/netflix.swf","http://portal.example/allow/ImageService.ashx?galleryimageid=61",
            ),
            Application(
                94,"YouTube", "https://www.youtube.com/tv","http://portal.example/allow/ImageService.ashx?galleryimageid=94"
            ),
        )
    }

    companion object
}
