/*
 * Shows the privacy policy in a WebView and hides the host's bottom navigation. A
 * PrivacyPolicyViewModel created in onCreate is bound to the layout. Once the view exists, the
 * view model is asked to download the document at the privacy_policy_link string, with this
 * fragment passed in as the VbtestResult callback. When getPrivacyPolicyResult delivers the
 * strings, they go straight back to the view model's showAgreement, so both the download and the
 * display calls go to the view model and the fragment only relays the result.
 */
package com.welderia.smartcenter.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.welderia.smartcenter.R
import com.welderia.smartcenter.data.welderia_backend.VbtestResult
import com.welderia.smartcenter.databinding.FragmentPrivacyPolicyBinding
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.fragments.core.BaseFragment
import com.welderia.smartcenter.presentation.widgets.IOnBackPressed

class PrivacyPolicyFragment : BaseFragment(), IOnBackPressed, VbtestResult {
    private lateinit var viewModel: PrivacyPolicyViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The factory ignores aClass and always builds PrivacyPolicyViewModel, so it only serves
        // that class.
        this.viewModel = ViewModelProviders.of(this,
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(aClass: Class<T>): T {
                    return PrivacyPolicyViewModel() as T
                }
            }).get(PrivacyPolicyViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cast throws a ClassCastException if the host activity is not MainActivity.
        val activity = lifecycleActivity as MainActivity
        activity.setBottomNavVisibility(View.GONE)


        val binding: FragmentPrivacyPolicyBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_privacy_policy,
            container,
            false
        )
        val root: View = binding.root

        binding.privacyViewModel = viewModel

        val webView =  binding.wvPrivacyPolicy
        // Gives the empty WebView the fragment's background colour before any content is shown.
        webView.setBackgroundColor(webView.resources.getColor(R.color.fragment_bg))
        webView.settings.apply {
            // Lets the page open zoomed out so that its width fits the view.
            this.loadWithOverviewMode = true
        }

        // Listen to any lifecycle events for data binding
        binding.lifecycleOwner = this

        // Execute pending operations
        binding.executePendingBindings()

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val url = getString(com.welderia.smartcenter.R.string.privacy_policy_link)
        val webView = requireView().findViewById<WebView>(R.id.wvPrivacyPolicy)

        // This runs after onCreateView, so the WebView already exists. The result comes back later
        // through getPrivacyPolicyResult on this fragment.
        viewModel.downloadAgreement(this, url, webView)
    }

    /**
     * Receives the downloaded strings through the VbtestResult callback and passes them unchanged
     * to the view model.
     */
    override fun getPrivacyPolicyResult(result: List<String>) = viewModel.showAgreement(result)

    /**
     * Does nothing when invoked through IOnBackPressed.
     */
    override fun onBackPressed() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance() : PrivacyPolicyFragment {
            return PrivacyPolicyFragment()
        }
    }
}
