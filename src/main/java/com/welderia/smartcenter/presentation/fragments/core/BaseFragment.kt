package com.welderia.smartcenter.presentation.fragments.core

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** The common parent of the app's screen fragments. */
open class BaseFragment : Fragment() {
    /** The activity the fragment is attached to, or null when detached. */
    fun getLifecycleActivity(): FragmentActivity? = activity
}
