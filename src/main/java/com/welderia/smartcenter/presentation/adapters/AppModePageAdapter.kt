/*
 * Supplies view-pager pages. The page count follows the size of the given fragment list, while
 * getItem creates a new FragmentRemote for every position.
 */
package com.welderia.smartcenter.presentation.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.welderia.smartcenter.presentation.fragments.FragmentRemote

class AppModePageAdapter(fragmentManager: FragmentManager, private val movies: ArrayList<Fragment>) : FragmentStatePagerAdapter(fragmentManager) {

    override fun getCount(): Int {
        return movies.size
    }

    override fun getItem(position: Int): Fragment {
        return FragmentRemote.newInstance()
    }
}
