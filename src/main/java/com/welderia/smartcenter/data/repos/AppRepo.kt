/*
 * Loads the list of TV applications in a background coroutine and publishes it both as plain
 * nullable lists and as LiveData. parseApplications picks a source from its url argument and the
 * connected TV: an XML service queried by MAC address, a fixed default list for MEDION TVs, or a
 * JSON endpoint at the given url. Only a non-empty result replaces the stored lists, so an empty
 * or failed load leaves earlier values in place. The first eight entries become the mostly used
 * list, and one analytics event is logged per app.
 */
package com.welderia.smartcenter.data.repos

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.welderia.smartcenter.Brand
import com.welderia.smartcenter.TheApp
import com.welderia.smartcenter.domain.entities.Application
import com.welderia.smartcenter.utilities.NetworkUtils
import com.welderia.smartcenter.utilities.app.isDebugBuild
import com.welderia.smartcenter.utilities.fbevents.SmartCenterEvents
import com.welderia.supertvcommunicator.VSSuperTVCommunicator
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

object AppRepo {

    /**
     * Plain copies of the last non-empty result, written from the background coroutine and null
     * until the first successful load.
     */
    var allAppsList: ArrayList<Application>? = null
    var mostlyUsedAppsList: ArrayList<Application>? = null

    private val _allApps = MutableLiveData<ArrayList<Application>>()
    val allApps: LiveData<ArrayList<Application>>
        get() = _allApps

    private val _mostlyUsedApps = MutableLiveData<ArrayList<Application>>()
    val mostlyUsedApps: LiveData<ArrayList<Application>>
        get() = _mostlyUsedApps

    /**
     * Any exception that escapes the coroutine started by parseApplications is printed to standard
     * output instead of crashing the app.
     */
    val coroutineExceptionHandler = CoroutineExceptionHandler { _, exception ->
        println("Caught $exception")
    }

    // XML format URL sonrasından maclı olan versiyon
    private fun parseXmlApplications(mac: String): ArrayList<Application> {
        // System property smartcenter.apps.url points the apps server elsewhere (runs and tests)
        val url = System.getProperty("smartcenter.apps.url", "https://apps.example") + "/allow/ws/vrservice.ashx?mac=$mac"
        if (isDebugBuild()) {
            Log.d("Portal Parser", "GetPortalUrlCommand: $url")
        }

        val applications = ArrayList<Application>()
        // Any network or parse failure ends the loop early and returns the entries collected so
        // far, which may be none.
        try {
            val factory = DocumentBuilderFactory.newInstance()
            val builder = factory.newDocumentBuilder()
            // parse(url) fetches and parses the document synchronously on the calling thread,
            // which is the coroutine started by parseApplications.
            val doc = builder.parse(url)
            doc.documentElement.normalize()
            // Each "Applications" element is one app entry; nodes that are not elements are
            // ignored.
            val list: NodeList = doc.getElementsByTagName("Applications")
            for (i in 0 until list.length) {
                val node: Node = list.item(i)
                if (node.nodeType == Node.ELEMENT_NODE) {
                    val element = node as Element
                    // An entry without one of its tags or a numeric id is skipped.
                    val name = element.getElementsByTagName("name").item(0)?.textContent ?: continue
                    val imgUrl = element.getElementsByTagName("logo_url").item(0)?.textContent ?: continue
                    val appUrl = element.getElementsByTagName("url").item(0)?.textContent ?: continue
                    // The id text must parse as an Int: "61" gives 61, while "abc" or an empty tag
                    // skips the whole entry.
                    val id = element.getElementsByTagName("id").item(0)?.textContent?.toIntOrNull() ?: continue
                    applications.add(Application(id, name, appUrl, imgUrl))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return applications
    }

    // Varsayılan uygulama listesi, 3 app içeriyor
    private fun getDefaultApps(): ArrayList<Application> {
        // The list is fixed at three apps with ids 99, 61 and 94, so all of them also land in the
        // mostly used list.
        return arrayListOf(
            Application(
                99,
                "Partner",
                "http://partner.example",
                "https://media.example/images/logos/partner_LOGO_UI03.png"
            ),
            Application(
                61,
                "Netflix",
                "http://www.apps.example/swf/netflix/netflix.swf",
                "http://apps.example/allow/ImageService.ashx?galleryimageid=61"
            ),
            Application(
                94,
                "YouTube",
                "https://www.youtube.com/tv",
                "http://apps.example/allow/ImageService.ashx?galleryimageid=94"
            )
        )
    }

    // JSON format
    private fun fetchAppsFromUrl(url: String): ArrayList<Application>? {
        return try {
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Accept-Encoding", "utf-8")
                .build()
            // This is a blocking call; a missing body, where !! throws, or content that is not
            // JSON is caught below and yields null.
            val response = OkHttpClient().newCall(request).execute()
            val content = response.body()!!.string()
            val jsonObject = JSONObject(content)
            parseJsonApplications(jsonObject)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun parseJsonApplications(rootObject: JSONObject): ArrayList<Application> {
        val applications = ArrayList<Application>()
        try {
            // If the "appData" array is missing, the method returns an empty list rather than
            // null.
            val jsonArray = rootObject.getJSONArray("appData")
            for (i in 0 until jsonArray.length()) {
                val appObject = jsonArray.getJSONObject(i)
                // The try around each entry means an entry missing url, logo, id or name is
                // skipped while the others still load.
                try {
                    val appUrl = appObject.getString("url")
                    val appImgUrl = appObject.getString("logo")
                    val id = appObject.getLong("id").toInt()
                    val appName = appObject.getString("name")
                    applications.add(Application(id, appName, appUrl, appImgUrl))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return applications
    }

    /**
     * The method is not suspending and returns at once; callers get the results through allApps
     * and mostlyUsedApps.
     */
    fun parseApplications(url: String?) {
        GlobalScope.launch(coroutineExceptionHandler) {
            // With no connection nothing is fetched, and the existing lists stay as they were.
            if (!NetworkUtils.hasInternetConnected(TheApp.applicationContext())) {
                return@launch
            }

            if (isDebugBuild()) {
                Log.w("TVAPPURL:", url ?: "null")
            }

            // A url of null, "NULL" or "xml" means the TV's own source is used, and the brand name
            // is compared ignoring case. Both of those branches need a connected TV with a MAC
            // address; without one, result is null.
            val result = when {
                (url == null || url == "NULL" || url == "xml") &&
                    !VSSuperTVCommunicator.getInstance().getTV()?.name.equals(Brand.MEDION.name, ignoreCase = true) -> {
                    VSSuperTVCommunicator.getInstance().getTV()?.macAddress?.let { parseXmlApplications(it) }
                }
                (url == null || url == "NULL" || url == "xml") &&
                    VSSuperTVCommunicator.getInstance().getTV()?.name.equals(Brand.MEDION.name, ignoreCase = true) -> {
                    // eğer default ise mac adreslini kullanmayacak
                    VSSuperTVCommunicator.getInstance().getTV()?.macAddress?.let { getDefaultApps() }
                }
                else -> url?.let { fetchAppsFromUrl(it) }
            }

            if (result != null && result.isNotEmpty()) {
                allAppsList = result
                _allApps.postValue(result)
                // take(8) keeps the first eight apps, so 20 apps give 8 and 3 apps give all 3; the
                // slice is copied into a new ArrayList.
                _mostlyUsedApps.postValue(ArrayList(result.take(8)))
                mostlyUsedAppsList = ArrayList(result.take(8))
                // The zero-based position is sent as a string, so the first app reports "0".
                var index = 0
                result.forEach {
                    SmartCenterEvents.installedAppsOnTv(TheApp.applicationContext(), it.name, index.toString())
                    index++
                }
            }
        }
    }
}
