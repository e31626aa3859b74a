/*
 * Shows the details of one TV program passed in the launching intent and lets the user ask the TV
 * to record it or to set a reminder for it. onCreate reads the program, looks up its channel in
 * the local database on a background coroutine, and then showPageOrFinish either draws the page on
 * the UI thread or closes the activity. After drawing, two more background jobs fill the cast list
 * from a network fetch and the "most popular" list from the database. A TV command shares a
 * progress dialog and a countdown timer through dismissProgress. Its result popup is only created
 * while the checkPopupWindow flag set in onResume is on.
 */
package com.welderia.smartcenter.presentation

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.welderia.smartcenter.R
import com.welderia.smartcenter.TheApp
import com.welderia.smartcenter.data.database.TVDataBase
import com.welderia.smartcenter.data.db_entities.DBCH
import com.welderia.smartcenter.data.db_entities.DBProgram
import com.welderia.smartcenter.data.eyeq_api.EyeqTimeUtil
import com.welderia.smartcenter.data.eyeq_api.GNBase
import com.welderia.smartcenter.data.eyeq_api.requests.TVProgramFetch
import com.welderia.smartcenter.data.eyeq_api.responses.TVProgramFetchResp
import com.welderia.smartcenter.presentation.adapters.CardRecyclerAdapterPerson
import com.welderia.smartcenter.presentation.adapters.MostPopularAdapter
import com.welderia.smartcenter.presentation.adapters.ProgramTypeAdapter
import com.welderia.smartcenter.presentation.widgets.RecordOnStatus
import com.welderia.smartcenter.presentation.widgets.RemindMeStatus
import com.welderia.smartcenter.utilities.ProgramType
import com.welderia.smartcenter.utilities.programTypes as programTypeMap
import com.welderia.smartcenter.utilities.app.isDebugBuild
import com.welderia.supertvcommunicator.AddRecordCommand
import com.welderia.supertvcommunicator.AddReminderCommand
import com.welderia.supertvcommunicator.BaseCommand
import com.welderia.supertvcommunicator.VSChannelFromTV
import com.welderia.supertvcommunicator.VSTimedObject
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ProgramActivity : AppCompatActivity() {
    
    private val tag = "ProgramActivity"
    
    /**
     * Created lazily on first use, which happens inside the TV command callbacks.
     */
    val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }
    /**
     * Assigned near the end of onCreate, after the database coroutine starts. This still comes
     * before drawPage uses it: showPageOrFinish posts to the UI thread, and that post cannot run
     * until onCreate returns.
     */
    private lateinit var programTypeAdapter: ProgramTypeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_program)
        // These flags let the layout extend under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val option =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.decorView.systemUiVisibility = option
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag is cleared so that the transparent status bar colour set on the
            // next line takes effect.
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = Color.TRANSPARENT
        }
        val extras = intent.extras
        if (extras != null) {
            try {
                // The key must match the one used in openProgram. A missing or wrong-typed extra
                // makes the cast throw, which the catch turns into finish().
                val program: DBProgram = extras.getSerializable("program_activity_programs") as DBProgram
                if (isDebugBuild(this))
                    Log.d(tag, "the page will be drawn")
                // The database query runs off the main thread, and showPageOrFinish moves back to
                // the UI thread.
                GlobalScope.async {
                    val db = TVDataBase.getInstance(this@ProgramActivity)
                    // If either the DAO or the channel row is null, the channel is null and the
                    // activity finishes.
                    val channel = db.chDao()?.getSpecificDBCH(program.TVCHANNEL_GN_ID)
                    showPageOrFinish(channel, program)
                }
            } catch (ex: Exception){
                ex.printStackTrace()
                finish()
            }
        } else {
            // finish() does not return from onCreate, so the adapter setup below still runs.
            finish()
        }
        programTypeAdapter = ProgramTypeAdapter()
        findViewById<RecyclerView>(R.id.programTypeRV)?.adapter = programTypeAdapter
    }

    /**
     * Wrapping the body in runOnUiThread lets this be called from the database coroutine.
     */
    private fun showPageOrFinish(channel: DBCH?, program: DBProgram) = runOnUiThread {
        if (channel != null) {
            if (isDebugBuild(this@ProgramActivity))
                Log.d(tag, "the page will be drawn")
            drawPage(channel, program)
        } else {
            if (isDebugBuild(this@ProgramActivity))
                Log.d(tag, "the page will be finished")
            finish()
        }
    }

    private fun drawPage(channel: DBCH, program: DBProgram) {
        // A blank image URL hides the thumbnail entirely instead of showing the placeholder.
        if (program.URL_IMAGE.isNotBlank()) {
            findViewById<ImageView>(R.id.program_thumbnail).visibility = View.VISIBLE
            TheApp.picasso.load(program.URL_IMAGE)
                .placeholder(R.drawable.loadingprogram)
                .transform(RoundedCornersTransformation(5, 5))
                .into(findViewById<ImageView>(R.id.program_thumbnail))
        } else
            findViewById<ImageView>(R.id.program_thumbnail).visibility = View.GONE
        val timeUtil = EyeqTimeUtil(program)
        val seasonEpisodeInfo =
            "${program.LISTING} ${program.DATE_PRODUCTIONEND}"
        findViewById<TextView>(R.id.program_date).text = timeUtil.startDate
        findViewById<TextView>(R.id.program_name).text = program.TITLE
        findViewById<TextView>(R.id.program_desc).text = program.TITLE_SUB
        findViewById<TextView>(R.id.program_time).text = timeUtil.startTime
        findViewById<TextView>(R.id.program_duration).text = timeUtil.durationText
        findViewById<TextView>(R.id.program_title).text = seasonEpisodeInfo
        if (channel.logo.isNotBlank()) {
            findViewById<ImageView>(R.id.program_channel_logo)?.visibility = View.VISIBLE
            TheApp.picasso.load(channel.logo)
                .placeholder(R.drawable.loading_copy)
                .transform(RoundedCornersTransformation(5, 5))
                .into(findViewById<ImageView>(R.id.program_channel_logo))
        } else {
            findViewById<ImageView>(R.id.program_channel_logo)?.visibility = View.GONE
        }
        // A live program hides the record button and its divider. The click handler also checks
        // the captured isLive value.
        val isLive: Boolean = timeUtil.live()
        findViewById<Button>(R.id.program_record_button)?.visibility = if (isLive) View.GONE else View.VISIBLE
        findViewById<View>(R.id.divider2)?.visibility = if (isLive) View.GONE else View.VISIBLE
        findViewById<Button>(R.id.program_record_button)?.setOnClickListener {
            if (!isLive) {
                sendCommandToTv("addRecord", channel, program)
            }
        }
        findViewById<Button>(R.id.program_notify_button)?.setOnClickListener{
            sendCommandToTv("addReminder", channel, program)
        }
        val activity = this
        val programTypes = ArrayList<ProgramType>()
        val programCategories: MutableList<String> = ArrayList()

        // Each category field is split on "/". For example, L1 "a/b" and L2 "b" give
        // ["a","b","b"], and distinct() reduces this to ["a","b"]. Each item is then looked up in
        // programTypeMap. Items with no entry are dropped, and mapped ones become the resource
        // string prefixed with "#". An empty field splits to [""], which the filter removes.
        programCategories.addAll(program.IPGCATEGORY_L1_ID.split("/"))
        programCategories.addAll(program.IPGCATEGORY_L2_ID.split("/"))

        programCategories.filter {
            it != ""
        }.distinct().forEach {
            if (it.isNotEmpty()){
                programTypeMap[it]?.let { name ->
                    programTypes.add(ProgramType(it,"#"+getString(name)))
                }
            }
        }

        programTypeAdapter.setTypes(programTypes)

        // Fetch the cast of the program and show it
        GlobalScope.async {
            val base = GNBase()
            val request = TVProgramFetch()
            // The URL is built from the program. sendBlocking receives a success callback that
            // parses and shows the cast on the UI thread, and a failure lambda that cancels this
            // coroutine's scope.
            val url: String = request.get(activity, program)
            base.sendBlocking(url, {
                runOnUiThread {
                    val cast = TVProgramFetchResp().parse(it)
                    // An empty cast hides only the header; an empty adapter is still attached
                    // below.
                    if(cast.count()==0){
                        findViewById<TextView>(R.id.program_cast_header).visibility = View.GONE
                    }

                    findViewById<RecyclerView>(R.id.program_cast_rv).adapter = CardRecyclerAdapterPerson(activity, cast) { }
                    // A span count of 1 with horizontal orientation gives a single row that
                    // scrolls sideways.
                    findViewById<RecyclerView>(R.id.program_cast_rv).layoutManager = GridLayoutManager(activity,1, GridLayoutManager.HORIZONTAL , false)
                }
            }, { cancel() }, 1000000)
        }
        // This second logo is resized to the channel's stored width and height, which toInt()
        // truncates.
        if(channel.logo.isNotBlank()) {
            findViewById<ImageView>(R.id.channel_logo_img).visibility = View.VISIBLE
            TheApp.picasso.load(channel.logo)
                .placeholder(R.drawable.loading_copy)
                .transform(RoundedCornersTransformation(5, 5))
                .resize(channel.width.toInt(), channel.height.toInt())
                .into(findViewById<ImageView>(R.id.channel_logo_img))
        }else{
            findViewById<ImageView>(R.id.channel_logo_img).visibility = View.GONE
        }
        // Loads every stored program of this channel, sorts by RANK from highest to lowest, and
        // keeps the first 10. For example, 25 programs yield the 10 highest ranked. A null DAO or
        // result leaves the list empty.
        GlobalScope.async {
            val programs = TVDataBase
                .getInstance(activity)
                .programDao()
                ?.getAll(channel.gn_id)
            if (programs != null) runOnUiThread {
                findViewById<RecyclerView>(R.id.program_popular_rv).adapter =
                    MostPopularAdapter(programs.sortedByDescending { it.RANK }.take(10)){ pressedProgram ->
                        openProgram(pressedProgram)
                    }
            }
        }

    }

    /**
     * Starts a new ProgramActivity on top of this one, so tapping through popular programs stacks
     * activities.
     */
    private fun openProgram(pressedProgram: DBProgram) {

            val intent = Intent(this, ProgramActivity::class.java)
            intent.putExtra("program_activity_programs", pressedProgram)
            startActivity(intent)

    }

    /**
     * Shows the progress dialog and starts the time-out timer before the command is built. Only
     * the action strings "addRecord" and "addReminder" create and send a command.
     */
    private fun sendCommandToTv(action: String, channel: DBCH, program: DBProgram) {
        progressDialog = ProgressDialog.show(this, null, getString(R.string.sending_to_tv))
        // The timer calls dismissProgress after DIALOGTIMEOUT ms if no response has dismissed the
        // dialog first.
        countDownTimer = ProgramActivityStartProgressTimer(this, DIALOGTIMEOUT.toLong()).start()
        GlobalScope.launch {

            val db: TVDataBase = TVDataBase.getInstance(this@ProgramActivity)
            // Builds the TV-side channel descriptor from the stored channel fields.
            val vch = VSChannelFromTV(channel.serviceRSN, channel.name,channel.serviceHandle,channel.onID,channel.tsID,channel.sID,channel.type,channel.networkName)

            val title = program.TITLE
            val timeUtil = EyeqTimeUtil(program)

            // Start and end times are converted with getTimeWithUTC. The last three arguments are
            // passed as they stand.
            val timedProgram = VSTimedObject(channel.serviceRSN, channel.name, timeUtil.getTimeWithUTC(timeUtil.start), timeUtil.getTimeWithUTC(timeUtil.end),"o","a","p")

            if(action=="addRecord") {
                val record =
                    object : AddRecordCommand(vch, title, timedProgram) {
                        var recordOnStatus = RecordOnStatus()
                        // A null status is ignored, so the dialog stays until the timer fires.
                        // Otherwise setStatus sets statusMessage, an Int that showResultPopup
                        // compares with string resource ids.
                        override fun onResponseReady(status: String?) {
                            status?.let {
                                recordOnStatus.setStatus(it)
                                val params = Bundle()
                                params.putString("result", "success")
                                firebaseAnalytics.logEvent("record_event", params)
                                showResultPopup("record_process", recordOnStatus.statusMessage, this@ProgramActivity, R.layout.layout_record_alert)
                            }

                        }

                        // On failure the dialog and timer are closed and a "fail" result is
                        // logged; no popup is shown.
                        override fun onFailure(statusCode: BaseCommand.StatusCode) {
                            dismissProgress()
                            if (isDebugBuild(this))
                                Log.d("FAILURE:", "ADD RECORD")
                            val params = Bundle()
                            params.putString("result", "fail")
                            firebaseAnalytics.logEvent("record_event", params)
                        }
                    }

                // The command is passed to its own sendToTV.
                record.sendToTV(record)
            }else if(action == "addReminder"){

                val remind =
                    object : AddReminderCommand(vch, title, timedProgram) {
                        var remindMeStatus = RemindMeStatus()
                        // Same flow as the record callback, but the result is logged under
                        // "remind_event".
                        override fun onResponseReady(status: String?) {
                            status?.let {
                                remindMeStatus.setStatus(it)
                                showResultPopup("remind_process", remindMeStatus.statusMessage, this@ProgramActivity, R.layout.layout_record_alert)
                                val params = Bundle()
                                params.putString("result", "success")
                                firebaseAnalytics.logEvent("remind_event", params)
                            }
                        }

                        // Logs a "fail" result for the reminder event.
                        override fun onFailure(statusCode: BaseCommand.StatusCode) {
                            if (isDebugBuild(this))
                                Log.d("FAILURE:", "ADD RECORD")
                            val params = Bundle()
                            params.putString("result", "fail")
                            firebaseAnalytics.logEvent("remind_event", params)
                        }
                    }

                remind.sendToTV(remind)
            }

        }
    }

    /**
     * Sets or clears the given bits, then reassigns the attributes so the window applies them. For
     * example, flags 0b1010 with bits 0b0010 and on=false become 0b1000.
     */
    private fun setWindowFlag(bits: Int, on: Boolean) {
        val win: Window = window
        val winParams: WindowManager.LayoutParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    /**
     * Shared with onPause, which dismisses it and sets it to null.
     */
    var mPopupWindow: PopupWindow? = null

    /**
     * Inflates the alert layout and chooses the success or failure content from type and
     * resultCode. The work is posted to the UI thread because command callbacks call this.
     */
    private fun showResultPopup(
        type: String,
        resultCode: Int,
        activity: Activity,
        @LayoutRes layoutId: Int
    ) {
        try {
            activity.runOnUiThread {

                // The status bar turns black while the popup is up.
                window.statusBarColor = Color.BLACK
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                )
                val inflater =
                    activity.getSystemService(AppCompatActivity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val layout: View = inflater.inflate(layoutId, null)
                val layout_icon_img = layout.findViewById<ImageView>(R.id.fail_icon_img)

                // A new popup is only created while the activity is resumed
                if (checkPopupWindow == 1) mPopupWindow =
                    PopupWindow(layout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, true)

                // The progress dialog and timer are closed before the popup appears.
                dismissProgress()

                if (!isFinishing) {
                    // While paused, mPopupWindow is null, so nothing is shown, although the layout
                    // below is still filled in.
                    mPopupWindow?.showAtLocation(
                        ConstraintLayout(activity),
                        Gravity.BOTTOM,
                        0,
                        0
                    )
                }
                // For a record, only these four codes count as failure. For example,
                // vrh_record_dvr_module_no_space shows the failed icon, the "request failed"
                // headline and that code's text. Any other code shows success.
                if (type == "record_process") {
                    if (resultCode == R.string.vrh_record_invalid_date_time ||
                        resultCode == R.string.vrh_record_dvr_module_no_space || resultCode == R.string.vrh_record_dvr_module_needs_format || resultCode == R.string.vrh_record_dvr_max_time_is_exceeded
                    ) {
                        layout_icon_img.setImageResource(R.drawable.failed_icon)
                        layout.findViewById<TextView>(R.id.alert_text_2).visibility = View.VISIBLE
                        layout.findViewById<TextView>(R.id.alert_text_1).text = activity.resources.getString(R.string.recording_request_failed)
                        layout.findViewById<TextView>(R.id.alert_text_2).text = activity.resources.getString(resultCode)
                    } else {
                        layout_icon_img.setImageResource(R.drawable.successfull_icon)
                        layout.findViewById<TextView>(R.id.alert_text_1).visibility = View.GONE
                        layout.findViewById<TextView>(R.id.alert_text_2).text = activity.resources.getString(R.string.vrh_record_success)
                    }
                } else if (type == "remind_process") {
                    // For a reminder, only the timer-limit code counts as failure.
                    if (resultCode == R.string.vrh_timer_max_number_of_timers_reached) {
                        layout_icon_img.setImageResource(R.drawable.failed_icon)
                        layout.findViewById<TextView>(R.id.alert_text_2).visibility = View.VISIBLE
                        layout.findViewById<TextView>(R.id.alert_text_1).text = activity.resources.getString(R.string.vrh_timer_failure)
                        layout.findViewById<TextView>(R.id.alert_text_2).text = activity.resources.getString(resultCode)
                    } else {
                        layout_icon_img.setImageResource(R.drawable.successfull_icon)
                        layout.findViewById<TextView>(R.id.alert_text_1).visibility = View.GONE
                        layout.findViewById<TextView>(R.id.alert_text_2).text = activity.resources.getString(R.string.vrh_timer_success)
                    }
                } else {
                    // Any other type shows the failed icon with the headline hidden.
                    layout_icon_img.setImageResource(R.drawable.failed_icon)
                    layout.findViewById<TextView>(R.id.alert_text_1).text = activity.resources.getString(R.string.text_time_out)
                    layout.findViewById<TextView>(R.id.alert_text_1).visibility = View.GONE
                }
                // Tapping the alert's root view closes the popup.
                val dismissAlert = layout.findViewById<LinearLayout>(R.id.request_alert)
                dismissAlert?.setOnClickListener {
                    mPopupWindow?.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Used as both the length and the tick interval of the timer, in milliseconds.
     */
    private val DIALOGTIMEOUT = 50000
    private var countDownTimer: CountDownTimer? = null
    var progressDialog: ProgressDialog? = null

    /**
     * Posts to the UI thread, so it can be called from any thread. Nulling the timer means a
     * second call only dismisses the dialog again.
     */
    internal fun dismissProgress() {
        runOnUiThread {
            progressDialog?.dismiss()
            if (countDownTimer != null) {
                countDownTimer?.cancel()
                countDownTimer = null
            }
        }
    }

    // 1 while the activity is resumed, 0 otherwise
    var checkPopupWindow = 0

    /**
     * Closes and drops the popup and dialog. Later callbacks then find both null and clearing the
     * flag stops new popups from being made.
     */
    override fun onPause() {
        super.onPause()
        checkPopupWindow = 0
        mPopupWindow?.dismiss()
        progressDialog?.dismiss()
        mPopupWindow = null
        progressDialog = null
    }

    override fun onResume() {
        super.onResume()
        checkPopupWindow = 1
    }
}
