/*
 * Backs a FragmentPagerAdapter with an ordered list of title and fragment-factory pairs; page
 * count and titles come directly from that list.
 */
package com.pa.pianai.ui.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class SimplePagerAdapter(fm: FragmentManager, val itemList: List<Pair<String, () -> Fragment>>) : FragmentPagerAdapter(fm) {

    override fun getCount(): Int {
        return itemList.size
    }

    override fun getItem(position: Int): Fragment {
        // Each call invokes the factory and creates a new fragment.
        return itemList[position].second()
    }

    override fun getPageTitle(position: Int): CharSequence {
        return itemList[position].first
    }
}
