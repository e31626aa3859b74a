/*
 * Turns taps on a remote-control style page into command strings passed to a single callback.
 * newInstance stores that callback in the companion object, so every instance shares it and the
 * most recent call wins; it must run before any button is tapped, because reading the unset
 * lateinit throws. onCreateView inflates the layout, attaches one stateless listener object per
 * button, each sending a fixed string such as "BUTTON_UP", and keeps the root for getGroup. Only
 * play/pause holds state, in a counter local to onCreateView.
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

class ScreenSlidePageAppFragment : Fragment() {

    /**
     * Holds the root inflated by onCreateView; it is null until then, and onDestroyView leaves it
     * set.
     */
    var viewGroup: ViewGroup? = null

    companion object {
        /**
         * Kept in the companion rather than on an instance, so each newInstance call replaces the
         * callback for every instance of this fragment.
         */
        private lateinit var listener: (String) -> Unit

        /**
         * Sets the shared callback, then builds the fragment with the no-argument constructor;
         * nothing is put into the fragment's arguments.
         */
        fun newInstance(listener: (String) -> Unit): ScreenSlidePageAppFragment {
            this.listener = listener
            return ScreenSlidePageAppFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Portrait Mode
        this.lifecycleActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false so the fragment manager adds the view to container itself; the
        // cast lets the root be stored in viewGroup.
        val rootView = inflater.inflate(R.layout.fragment_app_mode, container, false) as ViewGroup

        // The safe calls on each button skip an id that this layout lacks instead of throwing.
        val upButton = rootView.findViewById<ImageButton>(R.id.app_mode_up_btn)
        upButton?.setOnClickListener(UpButtonListener)

        val downButton = rootView.findViewById<ImageButton>(R.id.app_mode_down_btn)
        downButton?.setOnClickListener(DownButtonListener)

        val leftButton = rootView.findViewById<ImageButton>(R.id.app_mode_left_btn)
        leftButton?.setOnClickListener(LeftButtonListener)

        val rightButton = rootView.findViewById<ImageButton>(R.id.app_mode_right_btn)
        rightButton?.setOnClickListener(RightButtonListener)

        val okButton = rootView.findViewById<Button>(R.id.app_mode_ok_id)
        okButton?.setOnClickListener(OkButtonListener)

        val appModeOpenHome = rootView.findViewById<Button>(R.id.app_mode_00_home)
        appModeOpenHome?.setOnClickListener(AppHomeButtonListener)

        val appModeBack = rootView.findViewById<Button>(R.id.app_mode_01_back)
        appModeBack?.setOnClickListener(AppBackButtonListener)

        val muteButton = rootView.findViewById<ImageButton>(R.id.app_mode_02_mute)
        muteButton?.setOnClickListener(MuteButtonListener)

        val rewindButton = rootView.findViewById<ImageButton>(R.id.app_mode_10_rewind)
        rewindButton?.setOnClickListener(RewindButtonListener)

        val playPauseButton = rootView.findViewById<ImageButton>(R.id.app_mode_11_play_pause)
        // Toggles between play and pause on each click
        var playPauseState: Int = 0
        // playPauseState is local to this onCreateView call and captured by the listener, so it
        // restarts at 0 whenever the view is created. Trace: the first tap sends "BUTTON_PLAY" and
        // sets it to 1, the second sends "BUTTON_PAUSE" and resets it to 0, and the third sends
        // "BUTTON_PLAY" again.
        playPauseButton?.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    when (playPauseState) {
                        0 -> {
                            listener("BUTTON_PLAY")
                            playPauseState += 1
                        }
                        else -> {
                            listener("BUTTON_PAUSE")
                            playPauseState = 0
                        }
                    }
                }
            }
        )

        val forwardButton = rootView.findViewById<ImageButton>(R.id.app_mode_12_fast_forward)
        forwardButton?.setOnClickListener(ForwardButtonListener)

        val imageVolUpButton = rootView.findViewById<ImageButton>(R.id.app_mode_image_button_vol_up)
        imageVolUpButton?.setOnClickListener(VolumeUpButtonListener)

        val imageVolDownButton = rootView.findViewById<ImageButton>(R.id.app_mode_image_button_vol_down)
        imageVolDownButton?.setOnClickListener(VolumeDownButtonListener)

        viewGroup = rootView

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Each listener is a singleton with no fields that only forwards its fixed string to the
     * companion callback, which is why one object can serve any instance.
     */
    private object ForwardButtonListener : View.OnClickListener {
        override fun onClick(v: View?) {
            listener("BUTTON_FORWARD")
        }
    }

    private object VolumeUpButtonListener : View.OnClickListener {
        override fun onClick(v: View?) {
            listener("BUTTON_VOL_UP")
        }
    }

    private object VolumeDownButtonListener : View.OnClickListener {
        override fun onClick(v: View?) {
            listener("BUTTON_VOL_DOWN")
        }
    }

    private object UpButtonListener : View.OnClickListener {
        override fun onClick(v: View?) {
            listener("BUTTON_UP")
        }
    }

    private object DownButtonListener : View.OnClickListener {
        override fun onClick(v: View?) {
            listener("BUTTON_DOWN")
        }
    }

    private object LeftButtonListener : View.OnClickListener {
        override fun onClick(v: View?) {
            listener("BUTTON_LEFT")
        }
    }

    private object RightButtonListener : View.OnClickListener {
        override fun onClick(v: View?) {
            listener("BUTTON_RIGHT")
        }
    }

    private object OkButtonListener : View.OnClickListener {
        override fun onClick(v: View?) {
            listener("BUTTON_OK")
        }
    }

    private object AppHomeButtonListener : View.OnClickListener {
        override fun onClick(v: View?) {
            listener("BUTTON_HOME")
        }
    }

    private object AppBackButtonListener : View.OnClickListener {
        override fun onClick(v: View?) {
            listener("BUTTON_BACK")
        }
    }

    private object MuteButtonListener : View.OnClickListener {
        override fun onClick(v: View?) {
            listener("BUTTON_MUTE")
        }
    }

    private object RewindButtonListener : View.OnClickListener {
        override fun onClick(v: View?) {
            listener("BUTTON_REWIND")
        }
    }

    /**
     * Returns viewGroup, so callers get null before onCreateView has run.
     */
    fun getGroup(): ViewGroup? {
        return viewGroup
    }
}
