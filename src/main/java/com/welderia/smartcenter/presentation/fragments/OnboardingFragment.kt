/*
 * Builds an onboarding pager whose Start button is shown only on page index 2 and leads to the
 * configuration screen through StartButtonListener. The layout is inflated with data binding in
 * onCreateView, and the pager adapter, dots indicator and page callback are wired in onViewCreated
 * through the same binding field, so that field must be set before the view is created. For one
 * brand name the logo is replaced by a bitmap from OemDrawableHandler.SPLASHLOGO live data.
 */
package com.welderia.smartcenter.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2

import com.welderia.smartcenter.Brand
import com.welderia.smartcenter.R
import com.welderia.smartcenter.databinding.FragmentOnboardingBinding
import com.welderia.smartcenter.presentation.adapters.OnboardingPagerAdapter
import com.welderia.smartcenter.presentation.fragments.core.BaseFragment
import com.welderia.smartcenter.utilities.OemDrawableHandler

class OnboardingFragment : BaseFragment() {
    private lateinit var binding: FragmentOnboardingBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_onboarding,
            container,
            false
        )

        // OEM related device logo view setup on onboarding screen
        if (Brand.OEM.name.equals("welderia", true)) {
            // Observing with viewLifecycleOwner ties updates to the view's lifetime; a null bitmap
            // is skipped, and the logo view is looked up by id on each update.
            OemDrawableHandler.SPLASHLOGO.liveData()
                .observe(viewLifecycleOwner, Observer { logoImage ->
                    logoImage?.let {
                        requireView().findViewById<ImageView>(R.id.onboarding_logo).setImageBitmap(it)
                    }
                })
        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = OnboardingPagerAdapter()
        binding.viewPager.adapter = adapter
        binding.dotsIndicator.setViewPager2(requireView().findViewById(R.id.view_pager))

        // Set 'Start' button visibility according to current page
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback(){
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Position is zero-based, so swiping from page 1 to page 2 shows the button, and
                // swiping back sets it to GONE so it takes no space in the layout.
                binding.startButton.visibility = if (position == 2) View.VISIBLE else View.GONE
            }
        })

        // Start button click listener
        binding.startButton.setOnClickListener (StartButtonListener(view))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
