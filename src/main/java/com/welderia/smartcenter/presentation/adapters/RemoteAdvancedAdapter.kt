package com.welderia.smartcenter.presentation.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.welderia.smartcenter.presentation.fragments.ScreenSlidePageAdvancedFragment1
import com.welderia.smartcenter.presentation.fragments.ScreenSlidePageAdvancedFragment2
import com.welderia.smartcenter.presentation.fragments.ScreenSlidePageAdvancedFragment3

/**
 * Every page is built with listener, and each new fragment is passed to listener1 before it is
 * returned.
 */
class RemoteAdvancedAdapter(fm: FragmentManager, val listener1: ((Fragment) -> Unit), val listener: ((String) -> Unit)) : FragmentStatePagerAdapter(fm) {
    private val PAGE_COUNT = 3

    override fun getItem(position: Int): Fragment {
        // Positions do not follow the class numbers: 0 shows Fragment3, 1 shows Fragment1, and
        // every other position shows Fragment2.
        return if(position == 0){
            val fragment1 = ScreenSlidePageAdvancedFragment3.newInstance(listener)
            // FragmentStatePagerAdapter calls getItem again when it recreates a page, so listener1
            // can receive several instances for one position.
            listener1.invoke(fragment1)
            fragment1
        }else if(position == 1){
            val fragment2 = ScreenSlidePageAdvancedFragment1.newInstance(listener)
            listener1.invoke(fragment2)
            fragment2
        }else{
            val fragment3 =  ScreenSlidePageAdvancedFragment2.newInstance(listener)
            listener1.invoke(fragment3)
            fragment3
        }
    }

    override fun getCount(): Int {
        return PAGE_COUNT
    }
}
