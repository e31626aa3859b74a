/*
 * Shows the about screen: it hides the host activity's bottom navigation, fills the version label
 * from the package manager, and wires a back button plus two rows that each open
 * PrivacyPolicyFragment with a different "key" argument. Both rows go through showFragment, which
 * swaps the content container and records a back-stack entry, then log the new screen to Firebase
 * Analytics. The version label also gets the shared crash-test touch listener.
 */
package com.welderia.smartcenter.presentation.fragments

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.firebase.analytics.FirebaseAnalytics
import com.welderia.smartcenter.R
import com.welderia.smartcenter.presentation.MainActivity
import com.welderia.smartcenter.presentation.widgets.IOnBackPressed

class AboutFragment : Fragment(),
    IOnBackPressed {

    private fun showFragment(fragment: Fragment) {
        // Nothing is committed when there is no activity or it is already finishing.
        if (lifecycleActivity != null && lifecycleActivity?.isFinishing == false) {
            // The new fragment is tagged with its class's simple name, and the transaction is
            // recorded on the back stack as "about", so back returns to this screen.
            lifecycleActivity?.supportFragmentManager?.beginTransaction()
                ?.addToBackStack("about")
                ?.replace(
                    R.id.fragment_content,
                    fragment,
                    fragment.javaClass.simpleName
                )
                ?.commit()
        }
    }

    override fun onBackPressed() {

    }

    companion object {
        private var pendingFragment: Fragment? = null

        /**
         * The argument goes into a companion field shared by every instance; the returned fragment
         * does not receive it.
         */
        fun newInstance(fragment: Fragment?): AboutFragment {
            pendingFragment = fragment
            return AboutFragment()
        }
    }

    /**
     * The cast below assumes the host is MainActivity.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        (lifecycleActivity as MainActivity).setBottomNavVisibility(View.GONE)

        val aboutView = inflater.inflate(R.layout.fragment_about, container, false) as ViewGroup
        val info = aboutView.findViewById<TextView?>(R.id.tvAppVersion)
        if (info != null) {
            val pm = requireContext().packageManager
            val pi: PackageInfo? = pm?.getPackageInfo(requireContext().packageName, 0)
            // When either pi or versionName is null, toString() puts the text "null" in the label.
            info.text = pi?.versionName.toString()
        }

        // The same label receives the single shared listener instance.
        aboutView.findViewById<TextView>(R.id.tvAppVersion)?.setOnTouchListener(CrashTestTouchListener.getInstance())
        aboutView.findViewById<ImageButton>(R.id.about_back).setOnClickListener{lifecycleActivity?.onBackPressed()}

        // This one analytics instance is captured by both click handlers below.
        var firebaseAnalytics = FirebaseAnalytics.getInstance(lifecycleActivity as Context)
        aboutView.findViewById<ConstraintLayout>(R.id.termsConditions).setOnClickListener{
            val bundle = Bundle()
            // The row passes "membership_contract" under "key" as the new fragment's arguments;
            // the privacy row passes "privacy_policy".
            bundle.putString("key", "membership_contract")
            showFragment(PrivacyPolicyFragment.newInstance().apply { arguments = bundle })
            firebaseAnalytics
                .setCurrentScreen(lifecycleActivity as Activity,"MemberContract","MemberContract")
        }
        aboutView.findViewById<ConstraintLayout>(R.id.layoutPrivacyPolicy).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("key", "privacy_policy")
            showFragment(PrivacyPolicyFragment.newInstance().apply { arguments = bundle })
            firebaseAnalytics
                .setCurrentScreen(lifecycleActivity as Activity,"PrivacyPolicy","PrivacyPolicy")
        }

        return aboutView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
