/*
 * Calls the UI's load-more callback when a linear list is scrolled to its last item. It reads the
 * enable and in-progress flags on PersonalMomentFragmentUI. It sets isLoadingMore before invoking
 * _onLoadMore, so later scroll events do nothing until that flag is reset.
 */
package com.pa.pianai.ui

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.recyclerview.v7._RecyclerView

class MomentLoadMoreScrollListener(private val recyclerView: _RecyclerView,
                                   private val ankoContext: AnkoContext<*>,
                                   private val ui: PersonalMomentFragmentUI) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Returns when loading more is disabled or already running.
        if (!ui.isLoadMoreEnable or ui.isLoadingMore) return
        val manager = this.recyclerView.layoutManager
        if (manager is LinearLayoutManager) {
            val position = manager.findLastVisibleItemPosition()
            val adapter = this.recyclerView.adapter
            val count = adapter.itemCount
            // Load more once the last item becomes visible
            if (count > 1 && (position == count - 1)) {
                if (ui._onLoadMore != null) {
                    ui.isLoadingMore = true
                    ui._onLoadMore!!.invoke()
                }
            }
        }
    }
}
