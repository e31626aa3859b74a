/*
 * Shows a simple remote-control page: it locks the host to portrait, inflates fragment_simple_mode
 * and turns taps on nine buttons into fixed key names passed to one callback. The callback is
 * stored in the companion object, so newInstance must run before any tap, and the latest listener
 * serves every instance.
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

public class ScreenSlidePageSimpleFragment : Fragment() {
    var viewGroup: ViewGroup? = null

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate, before the view exists; when lifecycleActivity is null no orientation
        // is requested.
        lifecycleActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        val group = inflater.inflate(R.layout.fragment_simple_mode, container, false) as ViewGroup

        // Each safe call skips a button whose id is absent; tapping volume-up, for example, calls
        // the shared listener with "BUTTON_VOL_UP".
        group.findViewById<ImageButton>(R.id.image_button_vol_up_simple)?.setOnClickListener {
            listener.invoke("BUTTON_VOL_UP")
        }
        group.findViewById<ImageButton>(R.id.image_button_vol_down_simple)?.setOnClickListener {
            listener.invoke("BUTTON_VOL_DOWN")
        }
        group.findViewById<ImageButton>(R.id.simple_mode_mute)?.setOnClickListener {
            listener.invoke("BUTTON_MUTE")
        }
        group.findViewById<ImageButton>(R.id.simple_mode_arrow_source)?.setOnClickListener {
            listener.invoke("BUTTON_SOURCE")
        }
        group.findViewById<ImageButton>(R.id.simple_ch_up)?.setOnClickListener {
            listener.invoke("BUTTON_PROG_UP")
        }
        group.findViewById<ImageButton>(R.id.simple_ch_down)?.setOnClickListener {
            listener.invoke("BUTTON_PROG_DOWN")
        }
        group.findViewById<Button>(R.id.simple_01_ok)?.setOnClickListener {
            listener.invoke("BUTTON_OK")
        }
        group.findViewById<Button>(R.id.simple_02_back)?.setOnClickListener {
            listener.invoke("BUTTON_BACK")
        }
        group.findViewById<Button>(R.id.simple_03_exit)?.setOnClickListener {
            listener.invoke("BUTTON_EXIT")
        }

        // Kept so getGroup can return the root; getGroup returns null until onCreateView has run.
        viewGroup = group
        return group
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun getGroup() = viewGroup

    companion object {
        // Shared by all instances; set through newInstance
        private lateinit var listener: (String) -> Unit

        /**
         * Overwrites the shared listener, so a later page built with another callback also
         * redirects taps on earlier pages.
         */
        fun newInstance(listener: (String) -> Unit): ScreenSlidePageSimpleFragment {
            this.listener = listener

            return ScreenSlidePageSimpleFragment()
        }
    }
}
