/*
 * Gives the browser page a touchpad and two command buttons. The layout is inflated in
 * onCreateView and wired in onViewCreated: touches on the touchpad go to a MouseHandler kept for
 * the fragment's lifetime, while home and back taps send "BUTTON_HOME" and "BUTTON_BACK" through a
 * callback that newInstance stores in the companion object. That callback is shared by all
 * instances and must be set before any tap.
 */
package com.welderia.smartcenter.presentation.fragments

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.welderia.smartcenter.R
import com.welderia.smartcenter.presentation.adapters.MouseHandler

class ScreenSlidePageBrowserFragment : Fragment() {

    var viewGroup: ViewGroup? = null
    val TAG = "BrowserFragment"

    /**
     * Created with the fragment rather than with the view, so the same handler is reattached if
     * the view is rebuilt.
     */
    private val mouseHandler = MouseHandler()

    companion object {
        private lateinit var listener: (String) -> Unit

        fun newInstance(listener: (String) -> Unit): ScreenSlidePageBrowserFragment {
            this.listener = listener
            return ScreenSlidePageBrowserFragment()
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
        // Kept in viewGroup so getGroup can return it; it stays null until this runs.
        viewGroup = inflater.inflate(
            R.layout.fragment_browser_mode,
            container, false
        ) as ViewGroup

        return viewGroup
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The nullable type lets a layout without this id skip touch handling instead of failing.
        val touchpad: ConstraintLayout? =
            requireView().findViewById(R.id.layout_browser_mode)
        touchpad?.setOnTouchListener(mouseHandler)
        // Looks up the same touchpad layout again and requests a redraw; the safe call skips this
        // when the id is absent.
        requireView().findViewById<ConstraintLayout>(R.id.layout_browser_mode)?.invalidate()

        val browserModeOpenHome = requireView().findViewById<Button>(R.id.browser_mode_00_home)
        browserModeOpenHome?.setOnClickListener(BrowserHomeButtonListener)

        val browserModeBack = requireView().findViewById<Button>(R.id.browser_mode_01_back)
        browserModeBack?.setOnClickListener(BrowserBackButtonListener)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Stateless singleton that forwards its fixed string to the shared companion callback.
     */
    private object BrowserHomeButtonListener : View.OnClickListener {
        override fun onClick(v: View?) {
            listener("BUTTON_HOME")
        }
    }

    private object BrowserBackButtonListener : View.OnClickListener {
        override fun onClick(v: View?) {
            listener("BUTTON_BACK")
        }
    }

    fun getGroup(): ViewGroup? {
        return viewGroup
    }
}
