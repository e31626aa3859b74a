/*
 * Tests ConnectVbtestServer against the account object from StandIns, with an AccountScreen
 * fragment in a Robolectric activity as the receiver of each result. Setup makes AsyncTask work
 * run inline and in order, and results() idles the main looper before reading what the screen
 * collected. Assertions check both the strings the screen received and what the account object
 * recorded as the last operation, fields and header.
 */
package com.welderia.smartcenter.account

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.welderia.smartcenter.data.welderia_backend.ConnectVbtestServer
import com.welderia.smartcenter.data.welderia_backend.VbtestResult
import com.welderia.smartcenter.testing.StandIns
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

/** A screen that calls the account service: it receives the results as the client delivers them. */
class AccountScreen : Fragment(), VbtestResult {
    /**
     * Every callback appends here in arrival order; a list result adds each element, so a two-part
     * policy adds two entries.
     */
    val results = mutableListOf<String>()

    /**
     * The view is an empty FrameLayout; the tests use only the callbacks.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View = FrameLayout(inflater.context)
    override fun loginWithWelderiaResult(result: String) { results += result }
    override fun registerNewUserWithCountry2Result(result: String) { results += result }
    override fun acceptPrivacyPolicyResult(result: String) { results += result }
    override fun getPrivacyPolicyResult(result: List<String>) { results += result }
    override fun getMembershipContractResult(result: List<String>) { results += result }
    override fun createNewActivationKeyResult(result: String) { results += result }
}

@RunWith(RobolectricTestRunner::class)
class ConnectVbtestServerTest {
    private val account = StandIns.account
    private lateinit var screen: AccountScreen
    private lateinit var client: ConnectVbtestServer
    /**
     * Saved so tearDown can put the default back after a test changes it.
     */
    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        StandIns.start()
        // Each loader's background work runs at once, in order: the client's first (empty) load,
        // started when it is built, ends before the call under test reads the shared request.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        screen = AccountScreen()
        // commitNow attaches the fragment at once, before the client is built on the activity.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        client = ConnectVbtestServer(activity)
    }

    @After
    fun tearDown() = Locale.setDefault(locale)

    private fun results(): List<String> {
        // The results are read only after the main looper has run the work the client posted.
        shadowOf(Looper.getMainLooper()).idle()
        return screen.results
    }

    @Test
    fun loginSendsTheUsersFieldsWithTheAuthHeader() {
        // The user is added to the account object first, so the login answers OK.
        account.users["ada@example.com"] = "secret1"
        client.loginWithWelderia(screen, "LoginWithWelderia", "ada@example.com", "secret1")

        assertEquals(listOf("LoginWithWelderiaResponse{LoginWithWelderiaResult=OK; }"), results())
        assertEquals("LoginWithWelderia", account.lastOperation)
        assertEquals(mapOf("email" to "ada@example.com", "password" to "secret1"), account.lastFields)
        assertEquals("AUTH_USERNAME", account.lastHeader["Username"])
        assertEquals("AUTH_PASSWORD", account.lastHeader["Password"])
        assertEquals("Evin Aklı#Acme#Android#3.10.0", account.lastHeader["AppName"])
    }

    @Test
    fun registerAndPolicyAcceptanceReachTheirCallbacks() {
        client.registerNewUserWithCountry2(screen, "RegisterNewUserWithCountry2", "Bo", "Lee",
            "bo@example.com", "pw", "555", "90")
        // countryCode can be checked right after the call because setUp makes background work run
        // inline.
        assertEquals("90", account.lastFields["countryCode"])
        client.acceptPrivacyPolicy(screen, "AcceptPrivacyPolicy", "bo@example.com")

        assertEquals(listOf("RegisterNewUserWithCountry2Response{RegisterNewUserWithCountry2Result=OK; }",
            "AcceptPrivacyPolicyResponse{AcceptPrivacyPolicyResult=true; }"), results())
    }

    @Test
    fun contractAndActivationKeyReachTheirCallbacks() {
        account.users["cy@example.com"] = "pw"
        client.getMembershipContract(screen, "GetMembershipContract", "en", "GB", "Android")
        client.createNewActivationKey(screen, "CreateNewActivationKey", "cy@example.com")

        assertEquals(listOf("GetMembershipContractResponse{GetMembershipContractResult=" +
            "Membership contract (en): by using the account you accept these terms.; }",
            "CreateNewActivationKeyResponse{CreateNewActivationKeyResult=OK; }"), results())
    }

    @Test
    fun aCallMadeWhileTheFirstLoadWaitsIsAnsweredOnce() {
        val waiting = mutableListOf<Runnable>()
        // Here the tasks are held instead of run, so the login is made before the new client's
        // first load has run; running them all afterwards must still give exactly one answer.
        ShadowPausedAsyncTask.overrideExecutor { waiting += it }
        val client = ConnectVbtestServer(Robolectric.buildActivity(FragmentActivity::class.java).setup().get())
        client.loginWithWelderia(screen, "LoginWithWelderia", "ada@example.com", "pw")
        waiting.forEach { it.run() }

        assertEquals(listOf("LoginWithWelderiaResponse{LoginWithWelderiaResult=WrongEmailOrPassword; }"), results())
    }

    /** The service and the policy host unreachable: each caller gets the error's text. */
    @Test
    fun failedCallsReachTheirCallbacks() {
        // Both properties are saved and put back in finally, so later tests reach the service
        // again.
        val endpoint = System.getProperty("smartcenter.account.endpoint")
        val host = System.getProperty("smartcenter.policy.host")
        try {
            // Nothing listens on port 1 of the loopback host, so both calls fail with a refused
            // connection.
            System.setProperty("smartcenter.account.endpoint", "http://127.0.0.1:1/")
            System.setProperty("smartcenter.policy.host", "http://127.0.0.1:1/")
            // The login goes through a client built after the endpoint changed, while the policy
            // request reuses the client from setUp.
            ConnectVbtestServer(screen.requireActivity()).loginWithWelderia(screen, "LoginWithWelderia", "ada@example.com", "pw")
            client.getPrivacyPolicy(screen, "GetPrivacyPolicy", "en", "GB", "Android")
        } finally {
            System.setProperty("smartcenter.account.endpoint", endpoint)
            System.setProperty("smartcenter.policy.host", host)
        }

        assertEquals(listOf("java.net.ConnectException: Connection refused", "java.net.ConnectException: Connection refused"), results())
    }

    @Test
    fun thePolicyTextComesInTheDevicesLanguage() {
        // tearDown puts the saved default locale back after this test.
        Locale.setDefault(Locale.GERMANY)
        client.getPrivacyPolicy(screen, "GetPrivacyPolicy", "de", "DE", "Android")

        assertEquals(listOf("Privacy Policy (DE)",
            "This policy explains which data the Smart Center app keeps and why.\n\n" +
                "Your account data is used only to sign you in and is never sold.\n\n"), results())
    }

    @Test
    fun aSoapFaultReachesTheCallbackAsItsText() {
        // A null email makes the service answer with a SOAP fault, which reaches the login
        // callback as its text and not as a failure.
        client.loginWithWelderia(screen, "LoginWithWelderia", null, "pw")

        assertEquals(listOf("SoapFault - faultcode: 'soap:Sender' faultstring: 'email is required.'"), results())
    }
}
