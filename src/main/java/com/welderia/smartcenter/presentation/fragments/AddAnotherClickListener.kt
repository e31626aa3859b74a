package com.welderia.smartcenter.presentation.fragments

import android.view.View

import androidx.navigation.findNavController

import com.welderia.smartcenter.R

/** "Add another" on the search end page starts a new TV search. */
internal class AddAnotherClickListener(private val anchorView: View) : View.OnClickListener {
    override fun onClick(v: View) {
        anchorView.findNavController().navigate(R.id.action_tvSearchEndFragment_to_tvSearchFragment)
    }
}
