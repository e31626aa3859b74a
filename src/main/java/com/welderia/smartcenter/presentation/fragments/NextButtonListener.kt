package com.welderia.smartcenter.presentation.fragments

import android.view.View

import androidx.navigation.findNavController

import com.welderia.smartcenter.R

/** Next on the setup page opens the TV search. */
internal class NextButtonListener(private val anchorView: View) : View.OnClickListener {
    override fun onClick(v: View) {
        anchorView.findNavController().navigate(R.id.action_configurationFragment_to_tvSearchFragment)
    }
}
