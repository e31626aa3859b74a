package com.welderia.smartcenter.presentation.fragments

import android.view.View

import androidx.navigation.findNavController

import com.welderia.smartcenter.R

/** Help on the setup page opens its help page. */
internal class HelpButtonListener(private val anchorView: View) : View.OnClickListener {
    override fun onClick(v: View) {
        anchorView.findNavController().navigate(R.id.action_configurationFragment_to_configurationHelp)
    }
}
