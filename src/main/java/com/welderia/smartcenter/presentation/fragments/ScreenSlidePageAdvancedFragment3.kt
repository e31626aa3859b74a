/*
 * Inflates a remote-control keypad layout and hooks each of its buttons to a singleton click
 * object that sends a fixed key string, such as "BUTTON_OK", to one lambda held in the companion
 * object. That lambda is static, so every instance of the fragment shares it, and the most recent
 * newInstance call decides where clicks go. newInstance has to run before any button is clicked,
 * because the lambda is lateinit. The inflated root is kept in rootGroup, which callers can read
 * or replace.
 */
package com.welderia.smartcenter.presentation.fragments

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.welderia.smartcenter.R

class ScreenSlidePageAdvancedFragment3 : Fragment() {

    /**
     * Null until onCreateView runs, and it can also be set from outside through setViewGroup.
     */
    private var rootGroup: ViewGroup? = null

    /**
     * Both getters return the same field.
     */
    fun getGroup(): ViewGroup? = rootGroup
    fun getViewGroup(): ViewGroup? = rootGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asks the host activity to stay in portrait once the fragment is created. If the activity
        // reference is null, the request is skipped.
        this.lifecycleActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Attaching it here too would add it twice.
        val group = inflater.inflate(R.layout.fragment_advanced_mode_frame_3, container, false) as ViewGroup

        // The nullable lookup with ?. means an id that is missing from the layout leaves that key
        // unwired instead of throwing. Each id maps to one key, for example advanced_mode_3_zero
        // sends BUTTON_0 and advanced_mode_10_3_list sends BUTTON_EPG.
        group.findViewById<Button?>(R.id.advanced_mode_00_3_info)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.InfoButtonClick)
        group.findViewById<Button?>(R.id.advanced_mode_01_3_1)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.Button1Click)
        group.findViewById<Button?>(R.id.advanced_mode_02_3_2)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.Button2Click)
        group.findViewById<Button?>(R.id.advanced_mode_03_3_3)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.Button3Click)

        group.findViewById<ImageButton?>(R.id.advanced_mode_10_3_list)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.EpgButtonClick)
        group.findViewById<Button?>(R.id.advanced_mode_11_3_4)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.Button4Click)
        group.findViewById<Button?>(R.id.advanced_mode_12_3_5)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.Button5Click)
        group.findViewById<Button?>(R.id.advanced_mode_13_3_6)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.Button6Click)

        group.findViewById<Button?>(R.id.advanced_mode_20_3_ok)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.OkButtonClick)
        group.findViewById<Button?>(R.id.advanced_mode_21_3_7)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.Button7Click)
        group.findViewById<Button?>(R.id.advanced_mode_22_3_8)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.Button8Click)
        group.findViewById<Button?>(R.id.advanced_mode_23_3_9)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.Button9Click)

        group.findViewById<Button?>(R.id.advanced_mode_3_back)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.BackButtonClick)
        group.findViewById<ImageButton?>(R.id.image_button_vol_up)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.VolUpButtonClick)
        group.findViewById<ImageButton?>(R.id.image_button_vol_down)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.VolDownButtonClick)
        group.findViewById<Button?>(R.id.advanced_mode_3_zero)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.Button0Click)
        group.findViewById<ImageButton?>(R.id.advanced_mode_3_mute)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.MuteButtonClick)
        group.findViewById<ImageButton?>(R.id.advanced_mode_3_ch_up)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.ProgUpButtonClick)
        group.findViewById<ImageButton?>(R.id.advanced_mode_3_ch_down)?.setOnClickListener(ScreenSlidePageAdvancedFragment3.ProgDownButtonClick)

        // The field is stored only after all listeners are attached, so getGroup hands out a view
        // that is already wired.
        this.rootGroup = group

        return group
    }

    // Each button forwards its key name to the shared listener
    object OkButtonClick : View.OnClickListener {
        /**
         * These objects are single shared instances and read the companion listener at click time.
         * A click therefore goes to whatever lambda was stored last, even one stored after this
         * view was built. The clicked view is ignored.
         */
        override fun onClick(view:View) = listener("BUTTON_OK")
    }

    object Button1Click : View.OnClickListener {
        override fun onClick(view:View) = listener("BUTTON_1")
    }

    object Button2Click : View.OnClickListener {
        override fun onClick(view:View) = listener("BUTTON_2")
    }

    object Button3Click : View.OnClickListener {
        override fun onClick(view:View) = listener("BUTTON_3")
    }

    object Button4Click : View.OnClickListener {
        override fun onClick(view:View) = listener("BUTTON_4")
    }

    object Button5Click : View.OnClickListener {
        override fun onClick(view:View) = listener("BUTTON_5")
    }

    object Button6Click : View.OnClickListener {
        override fun onClick(view:View) = listener("BUTTON_6")
    }

    object Button7Click : View.OnClickListener {
        override fun onClick(view:View) = listener("BUTTON_7")
    }

    object Button8Click : View.OnClickListener {
        override fun onClick(view:View) = listener("BUTTON_8")
    }

    object Button9Click : View.OnClickListener {
        override fun onClick(view:View) = listener("BUTTON_9")
    }

    object VolUpButtonClick : View.OnClickListener {
        override fun onClick(view: View) = listener("BUTTON_VOL_UP")
    }

    object VolDownButtonClick : View.OnClickListener {
        override fun onClick(view: View) = listener("BUTTON_VOL_DOWN")
    }

    object Button0Click : View.OnClickListener {
        override fun onClick(view: View) = listener("BUTTON_0")
    }

    object MuteButtonClick : View.OnClickListener {
        override fun onClick(view: View) = listener("BUTTON_MUTE")
    }

    object ProgUpButtonClick : View.OnClickListener {
        override fun onClick(view: View) = listener("BUTTON_PROG_UP")
    }

    object ProgDownButtonClick : View.OnClickListener {
        override fun onClick(view: View) = listener("BUTTON_PROG_DOWN")
    }

    object InfoButtonClick : View.OnClickListener {
        override fun onClick(view:View) = listener("BUTTON_INFO")
    }

    object EpgButtonClick : View.OnClickListener {
        override fun onClick(view:View) = listener("BUTTON_EPG")
    }

    object BackButtonClick : View.OnClickListener {
        override fun onClick(view:View) = listener("BUTTON_BACK")
    }

    /**
     * Replaces the stored root. A view passed in here gets none of the click listeners wired in
     * onCreateView.
     */
    fun setViewGroup(v: ViewGroup?) {
        rootGroup = v
    }

    /**
     * Only calls super, so rootGroup still points at the old view after this runs.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Reading this before newInstance has assigned it throws
         * UninitializedPropertyAccessException, which is what a button click would trigger.
         */
        private lateinit var listener: (String) -> Unit

        /**
         * Stores the lambda statically rather than in the fragment arguments. A fragment that the
         * system rebuilds through the no-argument constructor therefore uses whichever lambda was
         * last stored here.
         */
        fun newInstance(listener: (String) -> Unit): ScreenSlidePageAdvancedFragment3 {
            this.listener = listener
            return ScreenSlidePageAdvancedFragment3()
        }

    }
}
