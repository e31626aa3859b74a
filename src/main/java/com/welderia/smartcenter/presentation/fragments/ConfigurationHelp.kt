/*
 * Shows a help screen held in portrait orientation, whose close button returns to the previous
 * screen in the navigation graph.
 */
package com.welderia.smartcenter.presentation.fragments

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.welderia.smartcenter.R

class ConfigurationHelp : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set before the view exists, so the activity is already in portrait when the
        // layout is inflated. The safe call skips it when no activity is attached.
        lifecycleActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ViewGroup {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        // The cast requires the layout's root to be a ViewGroup.
        val view = inflater.inflate(
            R.layout.configuration_help,
            container, false
        ) as ViewGroup
        val closeButton: TextView = view.findViewById(R.id.close_button)
        closeButton.setOnClickListener { findNavController().navigateUp() }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): ConfigurationHelp {
            return ConfigurationHelp()
        }
    }
}
