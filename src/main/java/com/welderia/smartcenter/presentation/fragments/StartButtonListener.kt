/*
 * Navigates from onboarding to the configuration screen using the NavController found from the
 * view given at construction, not from the clicked view.
 */
package com.welderia.smartcenter.presentation.fragments

import android.view.View

import androidx.navigation.findNavController

import com.welderia.smartcenter.R

internal class StartButtonListener(private val anchorView: View) : View.OnClickListener {
    override fun onClick(v: View) {
        anchorView.findNavController().navigate(R.id.action_onboardingFragment_to_configurationFragment)
    }
}
