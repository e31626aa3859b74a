/*
 * Shows one page of a remote-control style button grid and turns each press into a fixed string
 * key passed to a single callback. The callback is stored in the companion object by newInstance,
 * so every instance of this page shares it, and newInstance must run before any button is pressed.
 * onCreateView inflates the layout, wires each button to its key and saves the root view in
 * rootGroup. That view can then be read through viewGroup or group. The play/pause button
 * alternates between two keys using a counter local to each inflated view.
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

class ScreenSlidePageAdvancedFragment2 : Fragment() {

    /**
     * Backing field for both viewGroup and group; set from onCreateView and null until then.
     */
    private var rootGroup: ViewGroup? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The null-safe call skips the orientation lock when no activity is available, and the
        // page is otherwise locked to portrait.
        lifecycleActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // 0 = next press sends play, otherwise pause
        var state = 0
        // attachToRoot is false because the fragment host adds the returned view itself; the cast
        // is needed because the view is stored as a ViewGroup.
        val rootView = inflater.inflate(
            R.layout.fragment_advanced_mode_frame_2, container,
            false
        ) as ViewGroup

        // call back keys
        rootView.findViewById<Button>(R.id.advanced_mode_00_2_txt)
            ?.setOnClickListener { listener.invoke("BUTTON_TEXT") }
        // With the safe call, a button id missing from the layout is skipped and produces no key
        // instead of failing.
        rootView.findViewById<ImageButton>(R.id.advanced_mode_01_2_change)
            ?.setOnClickListener { listener.invoke("BUTTON_SWAP") }
        rootView.findViewById<ImageButton>(R.id.advanced_mode_02_2_source)
            ?.setOnClickListener { listener.invoke("BUTTON_SOURCE") }
        rootView.findViewById<Button>(R.id.advanced_mode_10_2_tv)
            ?.setOnClickListener { listener.invoke("BUTTON_TV") }
        rootView.findViewById<ImageButton>(R.id.advanced_mode_11_2_video_mode)
            ?.setOnClickListener { listener.invoke("BUTTON_MMEDIA") }
        rootView.findViewById<ImageButton>(R.id.advanced_mode_12_2_disk)
            ?.setOnClickListener { listener.invoke("BUTTON_MY_BUTTON") }
        rootView.findViewById<ImageButton>(R.id.advanced_mode_13_2_star_look)
            ?.setOnClickListener { listener.invoke("BUTTON_MY_BUTTON_2") }
        rootView.findViewById<ImageButton>(R.id.advanced_mode_20_2_red)
            ?.setOnClickListener { listener.invoke("BUTTON_RED") }
        rootView.findViewById<ImageButton>(R.id.advanced_mode_21_2_green)
            ?.setOnClickListener { listener.invoke("BUTTON_GREEN") }
        rootView.findViewById<ImageButton>(R.id.advanced_mode_22_2_yellow)
            ?.setOnClickListener { listener.invoke("BUTTON_YELLOW") }
        rootView.findViewById<ImageButton>(R.id.advanced_mode_23_2_blue)
            ?.setOnClickListener { listener.invoke("BUTTON_BLUE") }
        rootView.findViewById<Button>(R.id.advanced_mode_30_2_lang)
            ?.setOnClickListener { listener.invoke("BUTTON_LANG") }
        rootView.findViewById<Button>(R.id.advanced_mode_31_2_subt)
            ?.setOnClickListener { listener.invoke("BUTTON_SUBTITLE") }
        rootView.findViewById<ImageButton>(R.id.advanced_mode_32_2_169)
            ?.setOnClickListener { listener.invoke("BUTTON_SCREEN") }
        rootView.findViewById<Button>(R.id.advanced_mode_33_2_rec)
            ?.setOnClickListener { listener.invoke("BUTTON_RECORD") }
        rootView.findViewById<ImageButton>(R.id.advanced_mode_40_2_rewind)
            ?.setOnClickListener { listener.invoke("BUTTON_REWIND") }
        rootView.findViewById<ImageButton>(R.id.advanced_mode_41_2_square)
            ?.setOnClickListener { listener.invoke("BUTTON_STOP") }
        rootView.findViewById<ImageButton>(R.id.advanced_mode_42_2_play_pause)
            ?.setOnClickListener {
                // Example: with state 0, the first press sends BUTTON_PLAY and sets state to 1,
                // and the second sends BUTTON_PAUSE and resets it to 0. state is captured per
                // inflation, so a recreated view starts again at PLAY whatever the receiver is
                // doing.
                when (state) {
                    0 -> {
                        listener.invoke("BUTTON_PLAY")
                        state++
                    }
                    else -> {
                        listener.invoke("BUTTON_PAUSE")
                        state = 0
                    }
                }
            }
        rootView.findViewById<ImageButton>(R.id.advanced_mode_43_2_fast_forward)
            ?.setOnClickListener { listener.invoke("BUTTON_FORWARD") }

        // Goes through the viewGroup setter, so rootGroup holds this view after creation.
        viewGroup = rootView
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Read-write view of rootGroup; assigning here changes what group returns too.
     */
    var viewGroup: ViewGroup?
        get() = rootGroup
        set(value) {
            rootGroup = value
        }
    /**
     * Read-only view of the same rootGroup.
     */
    val group: ViewGroup?
        get() = rootGroup

    companion object {

        /**
         * Shared by all instances, so each newInstance call replaces the callback used by every
         * existing page; reading it before any newInstance throws.
         */
        private lateinit var listener: (value: String) -> Unit
        fun newInstance(listener: (value: String) -> Unit): ScreenSlidePageAdvancedFragment2 {
            Companion.listener = listener
            return ScreenSlidePageAdvancedFragment2()
        }
    }
}
