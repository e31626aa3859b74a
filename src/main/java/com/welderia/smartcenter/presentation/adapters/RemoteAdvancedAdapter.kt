package com.welderia.smartcenter.presentation.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.welderia.smartcenter.presentation.fragments.ScreenSlidePageAdvancedFragment1
import com.welderia.smartcenter.presentation.fragments.ScreenSlidePageAdvancedFragment2
import com.welderia.smartcenter.presentation.fragments.ScreenSlidePageAdvancedFragment3

/**
 * Every page is built with listener, and each new fragment is passed to onPageCreated before it is
 * returned.
 */
class RemoteAdvancedAdapter(fm: FragmentManager, val onPageCreated: ((Fragment) -> Unit), val listener: ((String) -> Unit)) : FragmentStatePagerAdapter(fm) {
    private val PAGE_COUNT = 3

    override fun getItem(position: Int): Fragment {
        // Positions do not follow the class numbers: 0 shows Fragment3, 1 shows Fragment1, and
        // every other position shows Fragment2.
        return if(position == 0){
            val page = ScreenSlidePageAdvancedFragment3.newInstance(listener)
            // FragmentStatePagerAdapter calls getItem again when it recreates a page, so
            // onPageCreated can receive several instances for one position.
            onPageCreated.invoke(page)
            page
        }else if(position == 1){
            val page = ScreenSlidePageAdvancedFragment1.newInstance(listener)
            onPageCreated.invoke(page)
            page
        }else{
            val page =  ScreenSlidePageAdvancedFragment2.newInstance(listener)
            onPageCreated.invoke(page)
            page
        }
    }

    override fun getCount(): Int {
        return PAGE_COUNT
    }
}
