/*
 * Connects account screens to a SOAP web service and fetches the privacy policy as an HTML page.
 * Each request method stores the method name, SOAP action, a parameter SoapObject and the calling
 * fragment in shared fields, then restarts the single loader. onCreateLoader copies those fields
 * into a loader that sends the envelope with an authentication header on a background thread and
 * passes the response text to the fragment's VbtestResult callback chosen by method name.
 * getPrivacyPolicy skips SOAP: it downloads a page with Jsoup and delivers its heading and
 * paragraphs. Every loader returns null, so results reach fragments only through those callbacks,
 * never through onLoadFinished.
 */
package com.welderia.smartcenter.data.welderia_backend

import android.app.Activity
import android.app.LoaderManager
import android.content.AsyncTaskLoader
import android.content.Context
import android.content.Loader
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.welderia.smartcenter.Brand
import com.welderia.smartcenter.Language
import com.welderia.smartcenter.utilities.app.isDebugBuild
import java.util.Locale
import org.jsoup.Jsoup
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE
import org.kxml2.kdom.Element
import org.kxml2.kdom.Node

/**
 * Serves as both the VbtestApi implementation and the LoaderCallbacks, so every restartLoader made
 * here calls back into this object's onCreateLoader.
 */
class ConnectVbtestServer(activity: Activity) : VbtestApi, LoaderManager.LoaderCallbacks<List<String>> {
    /**
     * Namespace of every request SoapObject and of every element in the authentication header.
     */
    private val namespace = "http://tempuri.org/"

    /**
     * Holds the name of the most recent call; onCreateLoader reads it to pick which result
     * callback receives the response.
     */
    private var methodName: String? = "RegisterNewUserWithCountry2"

    var fragment: Fragment? = null

    /**
     * Built per call as prefix plus method name and passed to HttpTransportSE.call as the SOAP
     * action.
     */
    var soapAction: String? = null
    private val soapActionPrefix = namespace + "/"

    /**
     * Parameters of the most recent call, serialized in the order addProperty added them.
     */
    var request: SoapObject? = null

    /**
     * Read once per instance from a system property, falling back to the built-in address; each
     * SoapCallLoader opens its transport on it.
     */
    private val endpointUrl = System.getProperty("smartcenter.account.endpoint",
        "https://test.acme.example:8443/SmartHomeServiceTest/SmartHomeService.asmx")
    /**
     * Every SOAP call reuses this one id. restartLoader then replaces any pending load, so only
     * the most recent request is sent. Each loader keeps the request, soapAction, methodName and
     * fragment of the call that created it, so a load still running answers its own call.
     */
    private val loaderId = 1
    /**
     * Built once in init and attached unchanged to every outgoing envelope.
     */
    private val authHeader: Element

    /**
     * Context for every loader and owner of the LoaderManager; if it is null, the request methods'
     * safe calls skip the restart and nothing is sent.
     */
    var mActivity : Activity? = null

    /**
     * Returns an AuthHeader element with three text children, Username, Password and AppName, all
     * in the service namespace and serialized in the order they are added.
     */
    private fun buildAuthHeader(): Element {
        val authHeader =
            Element().createElement(namespace, "AuthHeader")
        val username: Element =
            Element().createElement(namespace, "Username")
        val usernameValue = "AUTH_USERNAME"
        username.addChild(Node.TEXT, usernameValue)
        authHeader.addChild(Node.ELEMENT, username)
        val password: Element =
            Element().createElement(namespace, "Password")
        val passwordValue = "AUTH_PASSWORD"
        password.addChild(Node.TEXT, passwordValue)
        authHeader.addChild(Node.ELEMENT, password)

        val appname: Element = Element().createElement(namespace, "AppName")
        val appNameValue = "Evin Aklı#Acme#Android#3.10.0"
        appname.addChild(Node.TEXT, appNameValue)
        authHeader.addChild(Node.ELEMENT, appname)

        return authHeader
    }

    /**
     * Runs the page download on its own loader outside the LoaderManager, so restartLoader never
     * cancels or replaces it and it reads none of the shared request fields.
     */
    private fun loadDocument(fragment: Fragment?, methodName: String?){

        class DocumentLoader(context: Context?) : AsyncTaskLoader<List<String>>(context) {
            override fun onStartLoading() {
                super.onStartLoading()
                forceLoad()
            }

            /**
             * Builds a two-element list: the text of the first bold element inside an h3, then
             * every paragraph's text joined together. If no h3 holds a bold element, the list is
             * dropped and no callback fires.
             */
            override fun loadInBackground(): List<String>? {
                try {
                    val privacyPolicies:MutableList<String> = mutableListOf()
                    var paragraph = ""
                    // Page language comes from the default locale, so a German device ends up
                    // requesting the page ending in "-DE.html".
                    var lang = Locale.getDefault().language
                    if(Brand.MEDION.name.equals("acme", ignoreCase = true) && Locale.getDefault().language.equals(Language.TR.name, ignoreCase = true)){
                        lang = Language.EN.name
                    }
                    // A Spanish locale requests the English page instead: "es" becomes "EN" in the
                    // URL.
                    if(Locale.getDefault().language.equals(Language.ES.name, ignoreCase = true)) {
                        lang = Language.EN.name
                    }
                    // HTTP error statuses do not throw here, so an error page is parsed like any
                    // other; only connection or parse failures reach the catch block.
                    val doc =
                        Jsoup.connect(
                            System.getProperty("smartcenter.policy.host", "https://cdn0.acme.example/") + "acme".capitalize(
                                Locale.getDefault()
                            ) + "/pp/SmartCenter/" + "acme".capitalize(
                                Locale.getDefault()
                            ) + "-SmartCenter-" + lang.toUpperCase(
                                Locale.getDefault()
                            ) + ".html"
                        )
                        .ignoreHttpErrors(true)
                        .get()
                    val links = doc.select("h3")

                    // Guard for pages with no bold heading: without it, indexing [0] would throw
                    // and the catch block would deliver the exception text.
                    if (links.select("b").size != 0) {
                        privacyPolicies.add(links.select("b")[0].text())

                        val paragraphLinks =
                            doc.select("p")
                        for (paragraphLink in paragraphLinks) {
                            // Every paragraph, including the last, is followed by a blank line, so
                            // two paragraphs "A" and "B" give "A\n\nB\n\n".
                            paragraph += paragraphLink.text() + "\n\n"
                        }
                        privacyPolicies.add(paragraph)
                        // Only a fragment that is visible when the download ends is told; a hidden
                        // or detached fragment gets nothing.
                        if(fragment!=null && fragment.isVisible) {
                            // The method name decides the callback; any name other than these two
                            // downloads the page and delivers nothing.
                            if (methodName == "GetPrivacyPolicy") {
                                (fragment as VbtestResult).getPrivacyPolicyResult(privacyPolicies as List<String>)
                            } else if (methodName == "GetMembershipContract") {
                                (fragment as VbtestResult).getMembershipContractResult(privacyPolicies as List<String>)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Failures are logged in debug builds only. A visible caller receives the
                    // error's text as the document.
                    if (isDebugBuild(this)) {
                        Log.d("ConnectVbTestServer", e.toString())
                    }
                    // The smart cast from the is-check lets the error reach the callback without
                    // an explicit cast.
                    if (fragment is VbtestResult && fragment.isVisible) {
                        if (methodName == "GetPrivacyPolicy") {
                            fragment.getPrivacyPolicyResult(listOf(e.toString()))
                        } else if (methodName == "GetMembershipContract") {
                            fragment.getMembershipContractResult(listOf(e.toString()))
                        }
                    }
                }
                // Always null: results leave through the fragment callbacks above, which is why
                // onLoadFinished has nothing to use.
                return null
            }
        }

        // Started directly, without registering it with the LoaderManager
        DocumentLoader(mActivity).startLoading()
    }

    /**
     * mActivity and authHeader must be set before initLoader, because initLoader calls
     * onCreateLoader at once when no loader with this id exists, and that loader takes mActivity
     * as its context.
     */
    init {
        this.mActivity = activity
        authHeader = buildAuthHeader()
        // Initialize the Loader
        activity.loaderManager.initLoader(loaderId, null, this)
    }

    /**
     * Every SOAP request method follows one order: set methodName, soapAction, request and
     * fragment, then restartLoader. The fields must be set first, since onCreateLoader copies them
     * during the restart. Example: passing "AcceptMembershipContract" and "u" sends one property,
     * userName = "u", and routes the reply to acceptMembershipContractResult.
     */
    override fun acceptMembershipContract(
        fragment: Fragment,
        methodName: String?,
        userName: String?
    ) {
        this.methodName = methodName
        soapAction = soapActionPrefix + methodName

        this.request = SoapObject(namespace, methodName)
        this.request!!.addProperty("userName", userName)

        this.fragment = fragment
        mActivity?.loaderManager?.restartLoader(loaderId!!, null, this@ConnectVbtestServer)
    }

    /**
     * Same request shape as acceptMembershipContract; with the name "AcceptPrivacyPolicy" the
     * reply goes to acceptPrivacyPolicyResult.
     */
    override fun acceptPrivacyPolicy(
        fragment: Fragment,
        methodName: String?,
        userName: String?
    ) {
        this.methodName = methodName
        soapAction = soapActionPrefix + methodName

        this.request = SoapObject(namespace, methodName)
        this.request!!.addProperty("userName", userName)

        this.fragment = fragment
        mActivity?.loaderManager?.restartLoader(loaderId!!, null, this@ConnectVbtestServer)
    }

    /**
     * Sends crmId, password and verificationCode in that order; the name "ChangeCrmPassword"
     * routes the reply to changeCrmPasswordResult.
     */
    override fun changeCrmPassword(
        fragment: Fragment,
        methodName: String?,
        crmId: String?,
        password: String?,
        verificationCode: String?
    ) {
        this.methodName = methodName
        soapAction = soapActionPrefix + methodName

        this.request = SoapObject(namespace, methodName)
        this.request!!.addProperty("crmId", crmId)
        this.request!!.addProperty("password", password)
        this.request!!.addProperty("verificationCode", verificationCode)

        this.fragment = fragment
        mActivity?.loaderManager?.restartLoader(loaderId!!, null, this@ConnectVbtestServer)
    }

    /**
     * Sends a single eMail property; the reply is routed only when the name is
     * "CreateNewActivationKey".
     */
    override fun createNewActivationKey(
        fragment: Fragment,
        methodName: String?,
        eMail: String?
    ) {
        this.methodName = methodName
        soapAction = soapActionPrefix + methodName

        this.request = SoapObject(namespace, methodName)
        this.request!!.addProperty("eMail", eMail)

        this.fragment = fragment
        mActivity?.loaderManager?.restartLoader(loaderId!!, null, this@ConnectVbtestServer)
    }

    /**
     * Same single eMail request; the name "CreateNewPassword" routes the reply to
     * createNewPasswordResult.
     */
    override fun createNewPassword(
        fragment: Fragment,
        methodName: String?,
        eMail: String?
    ) {
        this.methodName = methodName
        soapAction = soapActionPrefix + methodName

        this.request = SoapObject(namespace, methodName)
        this.request!!.addProperty("eMail", eMail)

        this.fragment = fragment
        mActivity?.loaderManager?.restartLoader(loaderId!!, null, this@ConnectVbtestServer)
    }

    /**
     * The SOAP reply arrives as a one-element list, while the HTML path in loadDocument delivers
     * two elements through the same callback.
     */
    override fun getMembershipContract(
        fragment: Fragment,
        methodName: String?,
        languageCode: String?,
        regionCode: String?,
        deviceType: String?
    ) {
        this.methodName = methodName
        soapAction = soapActionPrefix + methodName

        this.request = SoapObject(namespace, methodName)
        this.request!!.addProperty("languageCode", languageCode)
        this.request!!.addProperty("regionCode", regionCode)
        this.request!!.addProperty(
            "deviceType",
            ""
        )
        this.fragment = fragment
        mActivity?.loaderManager?.restartLoader(loaderId, null, this@ConnectVbtestServer)
    }

    /**
     * Takes the HTML path: the language comes from the device locale, and the language, region and
     * device arguments are not used.
     */
    override fun getPrivacyPolicy(
        fragment: Fragment,
        methodName: String?,
        languageCode: String?,
        regionCode: String?,
        deviceType: String?
    ) {
        loadDocument(fragment, methodName)

    }

    /**
     * Hands the call to VbtestApi's own implementation; no fields change and no loader restarts
     * here.
     */
    override fun loginWithGoogle(
        fragment: Fragment,
        methodName: String?,
        languageCode: String?,
        regionCode: String?,
        deviceType: String?,
        email: String?
    ) {
        super.loginWithGoogle(
            fragment,
            methodName,
            languageCode,
            regionCode,
            deviceType,
            email
        )
    }

    /**
     * Sends email and password; the name "LoginWithWelderia" routes the reply to
     * loginWithWelderiaResult.
     */
    override fun loginWithWelderia(
        fragment: Fragment,
        methodName: String?,
        email: String?,
        password: String?
    ) {
        this.methodName = methodName
        soapAction = soapActionPrefix + methodName

        this.request = SoapObject(namespace, methodName)
        this.request!!.addProperty("email", email)
        this.request!!.addProperty("password", password)

        this.fragment = fragment
        mActivity?.loaderManager?.restartLoader(loaderId, null, this@ConnectVbtestServer)
    }

    /**
     * Called by the LoaderManager on initLoader and on each restartLoader; the id and args are not
     * read.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<String>> {
        // This call's values, as a later call rewrites the fields while this load may still run.
        val request = this.request
        val soapAction = this.soapAction
        val methodName = this.methodName
        val fragment = this.fragment
        class SoapCallLoader(context: Context?) : AsyncTaskLoader<List<String>>(context) {
            override fun onStartLoading() {
                super.onStartLoading()
                forceLoad()
            }

            override fun loadInBackground(): List<String>? {
                // Create a SoapSerializationEnvelope to define the SOAP request / response
                val envelope =
                    SoapSerializationEnvelope(SoapEnvelope.VER12)
                // Turns on ksoap2's .NET-style serialization of the request and response for this
                // service.
                envelope.dotNet = true
                envelope.setOutputSoapObject(request)

                // adds the auth header to the SOAP envelope.
                envelope.headerOut = arrayOf<Element>(authHeader)
                val androidHttp =
                    HttpTransportSE(endpointUrl)

                // A failed call is printed and its exception becomes bodyIn, so the fragment gets
                // the error's text.
                try {
                    // call the SOAP method
                    androidHttp.call(soapAction, envelope)
                } catch (e: Exception) {
                    e.printStackTrace()
                    envelope.bodyIn = e
                }

                // With no response body and no exception, no callback fires and nothing is logged.
                if (null != envelope.bodyIn) {
                    // A normal reply gives the text of the returned SoapObject; a failed call
                    // gives the exception's own string.
                    val response = envelope.bodyIn.toString()

                    // A fragment that does not implement VbtestResult, or a method name missing
                    // from this list, gets no callback, though the request was still sent.
                    if (fragment is VbtestResult) {
                        when (methodName) {
                            "RegisterNewUserWithCountry2" -> {
                                (fragment as VbtestResult).registerNewUserWithCountry2Result(
                                    response
                                )
                            }
                            "AcceptPrivacyPolicy" -> {
                                (fragment as VbtestResult).acceptPrivacyPolicyResult(
                                    response
                                )
                            }
                            "AcceptMembershipContract" -> {
                                (fragment as VbtestResult).acceptMembershipContractResult(
                                    response
                                )
                            }
                            "LoginWithWelderia" -> {
                                (fragment as VbtestResult).loginWithWelderiaResult(
                                    response
                                )
                            }
                            "ChangeCrmPassword" -> {
                                (fragment as VbtestResult).changeCrmPasswordResult(
                                    response
                                )
                            }
                            "CreateNewPassword" -> {
                                (fragment as VbtestResult).createNewPasswordResult(
                                    response
                                )
                            }
                            "UpdateUserInfo" -> {
                                (fragment as VbtestResult).updateUserInfoResult(
                                    response
                                )
                            }
                            "GetMembershipContract" -> {
                                (fragment as VbtestResult).getMembershipContractResult(
                                    listOf(response)
                                )
                            }
                            "CreateNewActivationKey" -> {
                                (fragment as VbtestResult).createNewActivationKeyResult(
                                    response
                                )
                            }
                        }
                    }
                    // The raw body is logged only in debug builds.
                    if (isDebugBuild(this)) {
                        Log.d("LOG_TAG", (envelope.bodyIn ?: "").toString())
                    }
                }
                return null
            }
        }
        // Uses mActivity as the loader context; the LoaderManager starts it after this returns.
        return SoapCallLoader(mActivity)
    }

    /**
     * Sends eight properties: six from the arguments, with countryNumber sent under the key
     * "countryCode", plus fixed languageCode and timeZone values. The name
     * "RegisterNewUserWithCountry2" routes the reply to registerNewUserWithCountry2Result.
     */
    override fun registerNewUserWithCountry2(
        fragment: Fragment,
        methodName: String?,
        name: String?,
        surname: String?,
        eMail: String?,
        password: String?,
        phoneNumber: String?,
        countryNumber: String?
    ) {
        this.methodName = methodName
        soapAction = soapActionPrefix + methodName

        this.request = SoapObject(namespace, methodName)
        this.request!!.addProperty("name", name)
        this.request!!.addProperty("surname", surname)
        this.request!!.addProperty("eMail", eMail)
        this.request!!.addProperty("password", password)
        this.request!!.addProperty("phoneNumber", phoneNumber)
        this.request!!.addProperty("countryCode", countryNumber)
        this.request!!.addProperty("languageCode", "tr")
        this.request!!.addProperty("timeZone", 2)

        this.fragment = fragment
        mActivity?.loaderManager?.restartLoader(loaderId, null, this@ConnectVbtestServer)
    }

    /**
     * Sends eMail, password, userInfoJson and welderiaAccessToken; the name "UpdateUserInfo"
     * routes the reply to updateUserInfoResult.
     */
    override fun updateUserInfo(
        fragment: Fragment,
        methodName: String?,
        eMail: String?,
        password: String?,
        userInfoJson: String?,
        welderiaAccessToken: String?
    ) {
        this.methodName = methodName
        soapAction = soapActionPrefix + methodName

        this.request = SoapObject(namespace, methodName)
        this.request!!.addProperty("eMail", eMail)
        this.request!!.addProperty("password", password)
        this.request!!.addProperty("userInfoJson", userInfoJson)
        this.request!!.addProperty("welderiaAccessToken", welderiaAccessToken)

        this.fragment = fragment
        mActivity?.loaderManager?.restartLoader(loaderId, null, this@ConnectVbtestServer)
    }

    /**
     * Left empty because every loader here returns null and delivers its result from
     * loadInBackground.
     */
    override fun onLoadFinished(loader: Loader<List<String>>?, data: List<String>?) {

    }

    /**
     * No loader data is kept in this class, so there is nothing to release on reset.
     */
    override fun onLoaderReset(loader: Loader<List<String>>?) {

    }

}
