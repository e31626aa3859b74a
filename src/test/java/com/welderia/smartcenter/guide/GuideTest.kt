/*
 * Robolectric tests of the programme guide. Connecting a TV through TVEstablisher makes AiringRepo
 * load channels and programmes from the EPG server named by the smartcenter.epg.url system
 * property. The tests check that AiringRepo.guide, the drawn EPG, the programme and channel pages
 * and the TV's received commands all agree with what StandIns serves. StandIns starts once per
 * class, while AppState and the guide position are reset before every test. The helpers poll with
 * await, read drawn text by capturing Canvas.drawText, and tap the EPG at coordinates computed
 * from row and minutes. Two tests reroute the EPG URL and always restore the property afterwards.
 */
package com.welderia.smartcenter.guide

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.database.TVDataBase
import com.welderia.smartcenter.data.db_entities.DBCH
import com.welderia.smartcenter.data.db_entities.DBProgram
import com.welderia.smartcenter.data.db_entities.DBTV
import com.welderia.smartcenter.data.repos.AiringRepo
import com.welderia.smartcenter.domain.entities.Person
import com.welderia.smartcenter.presentation.ChannelActivity
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.ProgramActivity
import com.welderia.smartcenter.presentation.TVEstablisher
import com.welderia.smartcenter.presentation.adapters.CardRecyclerAdapter
import com.welderia.smartcenter.presentation.adapters.CardRecyclerAdapterPerson
import com.welderia.smartcenter.presentation.adapters.MostPopularAdapter
import com.welderia.smartcenter.presentation.widgets.epg.EPG
import com.welderia.smartcenter.testing.AppState
import com.welderia.smartcenter.testing.StandIns
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The guide from connecting a TV: the EPG, the programme page (cast, record, remind), the channel page. */
@RunWith(RobolectricTestRunner::class)
class GuideTest {
    companion object {
        /**
         * Runs once for the class, before any instance exists, so every test shares the same
         * StandIns services.
         */
        @BeforeClass @JvmStatic
        fun standIns() {
            StandIns.start()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val tv = StandIns.tv
    /**
     * Each entry of tv.channels is a |-separated string whose second field is the channel name.
     */
    private val tvNames get() = tv.channels.map { it.split("|")[1] }

    @Before
    fun setUp() {
        AppState.reset()
        // Resetting the guide position to (0, 0) makes every test's EPG start from the same place,
        // so the rows that tapRow computes mean the same channels.
        AiringRepo.guidePosition = Pair(0, 0)
    }

    /**
     * Idles the main looper, then returns the first non-null result of get. It keeps polling every
     * 20 ms for up to 20 s of wall time, then fails naming what it waited for.
     */
    private fun <T : Any> await(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun connect() = TVEstablisher.start(DBTV(tv.mac, tv.name, "127.0.0.1", tv.getCommandPort(), tv.mac,
        tv.model, "MB90", null, 0, false))

    /** the guide once it holds every channel of the TV, each with programmes */
    private fun fullGuide(): Map<DBCH, List<DBProgram>> = await("the guide") {
        // Returns null, which keeps await waiting, until the sorted channel names equal the TV's
        // and every channel has at least one programme. For example, channels A and B with B still
        // empty keep it waiting. A null name counts as "".
        AiringRepo.guide.value?.toMap()?.takeIf { g -> g.keys.map { it.name.orEmpty() }.sorted() == tvNames.sorted() && g.values.all { it.isNotEmpty() } }
    }

    private fun guideTab(): MainActivity {
        // commit writes synchronously, so MainActivity reads the guide tab as its current tab when
        // it is created just below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("current_main_tab", R.id.navigation_guide).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun epg(activity: Activity) = activity.findViewById<EPG>(R.id.epg)

    /** the texts the EPG draws */
    private fun drawn(epg: EPG): String {
        val texts = StringBuilder()
        // Draws the EPG into a bitmap of its own size. Only the String overload of drawText is
        // captured, so text drawn by other Canvas calls is not recorded.
        epg.draw(object : Canvas(Bitmap.createBitmap(epg.width, epg.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                texts.append(text).append('\n')
            }
        })
        return texts.toString()
    }

    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // A down, then an up 10 ms later at the same point, makes a tap. The idle afterwards runs
        // the click's work.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** a tap on a row of the EPG: on its channel cell, or minutes of the time line to the right of it */
    private fun tapRow(activity: Activity, row: Int, minutes: Int?): Intent {
        val d = activity.resources.displayMetrics.density
        // The coordinates are in dp times density. Row 1 gives y = (36 + 64 + 32)·d = 132·d.
        // Minutes 60 gives x = (110 + 240)·d = 350·d, and null gives x = 10·d.
        tap(epg(activity), if (minutes == null) 10 * d else (110 + 4 * minutes) * d, (36 + 64 * row + 32) * d)
        // nextStartedActivity hands back the intent the tap started and removes it from the
        // shadow's list.
        return shadowOf(activity).nextStartedActivity
    }

    private fun <A : Activity> open(intent: Intent, type: Class<A>): A {
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun connectingFillsTheGuideAndTheEpgShowsIt() {
        val activity = guideTab()
        connect()
        val guide = fullGuide()
        val now = System.currentTimeMillis()
        // single requires exactly one programme per channel to span the current time, otherwise it
        // throws. That programme's title must then appear in the drawn text.
        val onNow = guide.values.map { list -> list.single { now >= it.startMsUTC && now < it.endMsUTC } }
        val text = await("the EPG drawn") { drawn(epg(activity)).takeIf { t -> tvNames.all { it in t } } }
        onNow.forEach { assertTrue(it.TITLE, it.TITLE in text) }
    }

    @Test
    fun programmeTapOpensItsPageWithTitleAndCast() {
        val activity = guideTab()
        connect()
        fullGuide()
        val intent = tapRow(activity, 0, 60)
        val program = intent.getSerializableExtra("program_activity_programs") as DBProgram
        val page = open(intent, ProgramActivity::class.java)
        // The expected cast comes straight from the EPG server's program reply: the NAME fields in
        // the order they appear. It is compared in order with the names the page shows.
        val cast = Regex("\"NAME\":\"([^\"]+)\"").findAll(URL(StandIns.epg.baseUrl() + "/program?gn_id=" + program.gn_id)
            .readText()).map { it.groupValues[1] }.toList()
        val rv = page.findViewById<RecyclerView>(R.id.program_cast_rv)
        val shown = await("the cast") {
            (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.card_person_name).text.toString() }
                .takeIf { it.isNotEmpty() }
        }
        assertEquals(program.TITLE, page.findViewById<TextView>(R.id.program_name).text.toString())
        assertEquals(cast, shown)
    }

    @Test
    fun recordAndRemindReachTheTvAndTheirReplyShows() {
        guideTab()
        connect()
        // Takes the first channel's first programme that has not started yet.
        val program = fullGuide().values.first().first { it.startMsUTC > System.currentTimeMillis() }
        val page = Robolectric.buildActivity(ProgramActivity::class.java,
            Intent(app, ProgramActivity::class.java).putExtra("program_activity_programs", program)).setup().get()
        // Waits until the button has a listener, showing the page is bound, then clicks it. It
        // requires exactly one TV command starting with the given name that includes the title. It
        // then waits for the reply popup, clicks request_alert, and returns alert_text_2's text.
        val reply = { command: String, button: Int ->
            await("the page") { page.findViewById<View>(button).takeIf { it.hasOnClickListeners() } }.performClick()
            assertTrue(tv.awaitCommand(command, 5000))
            assertTrue(tv.commands().single { it.startsWith(command) }.contains(program.TITLE))
            val popup = await("the reply") { page.mPopupWindow?.contentView?.takeIf { page.mPopupWindow!!.isShowing } }
            popup.findViewById<View>(R.id.request_alert).performClick()
            popup.findViewById<TextView>(R.id.alert_text_2).text.toString()
        }
        assertEquals(page.getString(R.string.vrh_record_success), reply("ADD_RECORD", R.id.program_record_button))
        assertEquals(page.getString(R.string.vrh_timer_success), reply("ADD_REMINDER", R.id.program_notify_button))
    }

    @Test
    fun channelTapOpensItsProgrammeList() {
        val activity = guideTab()
        connect()
        val guide = fullGuide()
        val intent = tapRow(activity, 1, null)
        val channel = intent.getSerializableExtra("channel_activity_programs") as DBCH
        // Assumes the guide map's key order follows the EPG's row order, so tapping row 1 opens
        // the second key.
        assertEquals(guide.keys.elementAt(1), channel)
        val page = open(intent, ChannelActivity::class.java)
        assertEquals(channel.name, page.findViewById<TextView>(R.id.channel_name).text.toString())
        val list = page.findViewById<ListView>(R.id.channel_programs)
        val programs = guide.getValue(channel)
        assertEquals(programs.size, list.adapter.count)
        // The list holds one item per programme, in the guide's order, and each item's text ends
        // with its programme's title.
        programs.forEachIndexed { i, p -> assertTrue(list.adapter.getItem(i).toString().endsWith(p.TITLE)) }
    }

    // A reload of the guide (updateAllPrograms, as on connecting), here for a TV with nothing stored

    @Test
    fun aReloadLeavesTheGuideHandedOutAsItWas() {
        connect()
        // fullGuide returns a copy made with toMap, while shown is the very map handed out. The
        // reload must not change that map in place, or the two would differ.
        val guide = fullGuide()
        val shown = AiringRepo.guide.value!!
        AiringRepo.updateAllPrograms(app, "00:00:00:00:00:01")
        assertEquals(guide, shown)
    }

    @Test
    fun aReloadStopsTheLoadUnderWay() {
        // The gate listens on a free loopback port and gives up after 20 s on accept. Each
        // request's first line is parsed for its path, so "GET /programs?x HTTP/1.0" gives
        // "/programs?x". The request is answered from the real server as a bare HTTP/1.0 200. The
        // first /programs request triggers the reload before its answer and ends the loop.
        val url = System.getProperty("smartcenter.epg.url")
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { gate ->
            gate.soTimeout = 20_000
            try {
                // the EPG's answers pass through the gate; the reload comes while the first programmes are asked for
                System.setProperty("smartcenter.epg.url", "http://127.0.0.1:${gate.localPort}")
                connect()
                do {
                    val path = gate.accept().use { call ->
                        val reader = call.getInputStream().bufferedReader()
                        val path = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }.toList()[0].split(" ")[1]
                        if (path.startsWith("/programs")) AiringRepo.updateAllPrograms(app, "00:00:00:00:00:01")
                        call.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + URL(url + path).readText()).toByteArray())
                        path
                    }
                } while (!path.startsWith("/programs"))
            } finally {
                System.setProperty("smartcenter.epg.url", url)
            }
        }
        val db = TVDataBase.getInstance(app)
        // The first load's programmes still reach the database, but the guide must stay empty,
        // because the reload stopped that load from handing it out.
        await("the programmes stored") { db.programDao().getAll(db.chDao().getAll(tv.mac).orEmpty()).values.flatten().takeIf { it.isNotEmpty() } }
        assertTrue(AiringRepo.guide.value.isNullOrEmpty())
    }

    /** The EPG server unreachable: a first start leaves the guide empty; a later start shows the stored guide. */
    @Test
    fun failedEpgRequests() {
        val url = System.getProperty("smartcenter.epg.url")
        // Reads the time saved under KEY_LAST_CH_PR_TIME plus the TV's MAC, or 0 when none is
        // saved. A value above 0 shows the channel request was made.
        val stored = { PreferenceManager.getDefaultSharedPreferences(app).getLong(AiringRepo.KEY_LAST_CH_PR_TIME + tv.mac, 0) }
        try {
            // Pointing the EPG requests under /gone makes them fail, which the first half of this
            // test relies on.
            System.setProperty("smartcenter.epg.url", "$url/gone")
            var activity: Activity = guideTab()
            connect()
            await("the channel list tried") { stored().takeIf { it > 0 } }
            assertTrue(AiringRepo.guide.value.isNullOrEmpty())
            assertFalse(tvNames.any { it in drawn(epg(activity)) })
            assertFalse(activity.isFinishing)

            System.setProperty("smartcenter.epg.url", url)
            connect()
            val guide = fullGuide()
            // Waits until the database holds exactly the guide now shown, so the later start has
            // something stored to read.
            await("the guide stored") { TVDataBase.getInstance(app).programDao().getAll(guide.keys.toList()).takeIf { it == guide } }
            // a new start, with the EPG server gone again: the guide comes from the database
            System.setProperty("smartcenter.epg.url", "$url/gone")
            // Calls AiringRepo's private reset through reflection to drop the guide held in
            // memory. The guide can then come back only from the database while the EPG fails
            // again.
            AiringRepo::class.java.getDeclaredMethod("reset").apply { isAccessible = true }.invoke(AiringRepo)
            TVEstablisher.connectToLastTV()
            activity = guideTab()
            assertEquals(guide, fullGuide())
            await("the EPG drawn") { drawn(epg(activity)).takeIf { t -> tvNames.all { it in t } } }
        } finally {
            System.setProperty("smartcenter.epg.url", url)
        }
    }

    /** A guide card or programme page row bound again (as when scrolled) for an item with no picture drops the last item's picture. */
    @Test
    fun reboundCardCastAndPopularRowsDropTheLastPicture() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val img = StandIns.epg.baseUrl() + "/img/recycled-"
        // Creates one holder, binds item 0 with a picture, and waits for its ImageView to change
        // from the placeholder to the loaded drawable. It then binds the last item, which has no
        // picture, into the same holder and requires the loaded drawable to be gone.
        fun <VH : RecyclerView.ViewHolder> rebind(adapter: RecyclerView.Adapter<VH>, picture: Int) {
            val row = adapter.onCreateViewHolder(FrameLayout(activity), adapter.getItemViewType(0))
            val view = row.itemView.findViewById<ImageView>(picture)
            adapter.onBindViewHolder(row, 0)
            val placeholder = view.drawable
            val loaded = await("the picture") {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // Picasso hands results over in timed batches
                view.drawable.takeIf { it !== placeholder }
            }
            adapter.onBindViewHolder(row, adapter.itemCount - 1) // a row of the same type, with no picture
            assertNotSame(loaded, view.drawable)
        }
        // Bo is the last person and has an empty picture URL.
        rebind(CardRecyclerAdapterPerson(activity, listOf(Person("Ann", "Host", img + "ann.png"), Person("Bo", "Guest", ""))) {},
            R.id.card_person_img)
        val program = DBProgram("p1", "c1", "Show", "", img + "show.png", "", "One", System.currentTimeMillis(),
            System.currentTimeMillis() + 3_600_000, 1, "", "", "", "")
        // Three programmes are used, and only the last one changes, with URL_IMAGE "-1". The
        // rebound row is the last one.
        rebind(MostPopularAdapter(listOf(program, program, program.copy(URL_IMAGE = "-1"))) {}, R.id.popular_event_dark_thumbnail)
        // The card adapter takes its items through submitList, the first with a picture URL and
        // the second with an empty one and a different gn_id.
        rebind(CardRecyclerAdapter { _, _ -> }.apply { submitList(listOf(program.copy(URL_IMAGE = img + "card.png"),
            program.copy(gn_id = "p2", URL_IMAGE = ""))) }, R.id.card_thumbnail)
    }
}
