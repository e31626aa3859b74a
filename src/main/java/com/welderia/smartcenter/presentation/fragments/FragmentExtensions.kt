package com.welderia.smartcenter.presentation.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.welderia.smartcenter.presentation.MainActivity

/** The activity the fragment is attached to, or null when detached. */
val Fragment.lifecycleActivity: FragmentActivity?
    get() = activity

// The fragments set MainActivity's properties in setter form.
fun MainActivity.setBottomNavVisibility(visibility: Int) { bottomNavVisibility = visibility }
fun MainActivity.setRemoteSpinnerValue(value: Int) { remoteSpinnerValue = value }
