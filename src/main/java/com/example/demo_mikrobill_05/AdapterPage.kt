/*
 * Supplies the ViewPager's pages from the shared value secretClick: when it is "0" there is one
 * page, Fragment_1 titled "кабинет"; otherwise page 0 is Fragment_0 titled "kacca" and page 1 is
 * Fragment_1 titled "кабинет".
 */
package com.example.demo_mikrobill_05

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class AdapterPage(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount(): Int = if (secretClick == "0") 1 else 2

    override fun getItem(position: Int): Fragment {
       return when {
            // Checked before position, so a one-page pager never yields Fragment_0.
            secretClick == "0" -> Fragment_1()
            position==0 -> Fragment_0()
            else -> Fragment_1()
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> if (secretClick == "0") "кабинет" else "kacca"
            else -> "кабинет"
        }
    }
}
