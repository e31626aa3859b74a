/*
 * Shows the end-of-search screen with two ways out: the system back press and the next button both
 * finish the host activity, while the add-another control hands the fragment's root view to
 * AddAnotherClickListener. The buttons are looked up in onViewCreated through requireView, and the
 * safe calls skip a listener if its id is absent from the inflated layout.
 */
package com.welderia.smartcenter.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.welderia.smartcenter.R
import com.welderia.smartcenter.presentation.fragments.core.BaseFragment
import com.welderia.smartcenter.presentation.widgets.IOnBackPressed

class FragmentTVSearchEnd : BaseFragment(), IOnBackPressed {
    /**
     * Back finishes the whole host activity instead of returning to an earlier fragment.
     */
    override fun onBackPressed() {
        lifecycleActivity?.finish()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_end, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Next button
        requireView().findViewById<Button?>(R.id.next_button)?.setOnClickListener {
            lifecycleActivity?.finish()
        }

        // Add another TV button
        requireView().findViewById<TextView?>(R.id.add_another_tv)?.setOnClickListener (AddAnotherClickListener(view))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
