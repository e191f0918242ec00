/*
 * Builds the online screen's view once through an Anko context and reuses it afterwards, and lists
 * titled factories for its two child pages.
 */
package com.pa.pianai.app.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.pa.pianai.ui.OnlineFragmentUI
import org.jetbrains.anko.AnkoContext

class OnlineFragment:BaseFragment(){
    val pagerList: List<Pair<String, () -> Fragment>> = listOf(
            "新人" to ::NearbyFragment0,
            "附近" to ::OnlineSubFragment
    )
    private val _ankoContext : AnkoContext<OnlineFragment> by lazy{
        AnkoContext.create(activity!!,this,false)}
    private val _ui by lazy{OnlineFragmentUI()}
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // While the context holds no view, reading it throws IllegalStateException, so the first
        // call builds the view and later calls return that same one.
        return try {
            _ankoContext.view
        } catch (e: IllegalStateException) {
            _ui.createView(_ankoContext)
        }
    }
}
