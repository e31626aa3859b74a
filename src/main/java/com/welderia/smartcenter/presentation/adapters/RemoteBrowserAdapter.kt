package com.welderia.smartcenter.presentation.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.welderia.smartcenter.presentation.fragments.ScreenSlidePageBrowserFragment

/**
 * One-page pager. getItem ignores position and builds a new ScreenSlidePageBrowserFragment on each
 * call, passing it to onPageCreated first.
 */
class RemoteBrowserAdapter(fm: FragmentManager, val onPageCreated: ((Fragment) -> Unit), val listener: ((String) -> Unit)) : FragmentStatePagerAdapter(fm) {

    private val PAGE_COUNT = 1

    override fun getItem(position: Int): Fragment {
        val page = ScreenSlidePageBrowserFragment.newInstance(listener)
        onPageCreated.invoke(page)
        return page
    }

    override fun getCount(): Int {
        return PAGE_COUNT
    }
}
