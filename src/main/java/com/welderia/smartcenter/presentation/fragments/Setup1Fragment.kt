/*
 * Shows the first setup screen from tv_setup_1 and wires its controls once the view exists: the
 * back image pops the navigation stack, while next and help get NextButtonListener and
 * HelpButtonListener built around the root view.
 */
package com.welderia.smartcenter.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.navigation.fragment.findNavController
import com.welderia.smartcenter.R
import com.welderia.smartcenter.presentation.fragments.core.BaseFragment

public class Setup1Fragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.tv_setup_1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listeners are attached in onViewCreated, after onCreateView returned the layout, so
        // requireView() cannot throw here.
        requireView().findViewById<ImageView>(R.id.back_button_1)?.setOnClickListener {
            findNavController().navigateUp()
        }

        // The listener receives the view passed to onViewCreated, the same root that requireView()
        // returns.
        requireView().findViewById<Button>(R.id.next_button)?.setOnClickListener(NextButtonListener(view))

        requireView().findViewById<ImageView>(R.id.help_button)?.setOnClickListener(HelpButtonListener(view))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
