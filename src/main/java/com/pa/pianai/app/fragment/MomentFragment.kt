/*
 * Hosts a two-page moments screen whose view is built once from MomentFragmentUI and reused on
 * later onCreateView calls.
 */
package com.pa.pianai.app.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pa.pianai.ui.MomentFragmentUI

import org.jetbrains.anko.AnkoContext

class MomentFragment : BaseFragment() {
    /**
     * Each tab pairs a title with a factory, so every call builds a new fragment rather than
     * sharing one instance.
     */
    val pagerList = listOf<Pair<String, () -> Fragment>>(
            "最新" to { RecentFragment() },
            "空间" to { PrivateFragment() }
    )

    private val _ui by lazy { MomentFragmentUI() }
    private val _ankoContext by lazy { AnkoContext.create(activity!!, this) }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        var view: View? = null
        try {
            view = _ankoContext.view
        } catch (e: IllegalStateException) {
            view = _ui.createView(_ankoContext)
        }
        return view
    }
}
