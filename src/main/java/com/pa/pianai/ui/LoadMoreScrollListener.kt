/*
 * Calls a load-more callback when a list shown by PrivateFragmentUI is scrolled to its last item.
 * It reads and sets the UI's isLoadMoreEnable, isLoadingMore and _onLoadMore flags. After one load
 * fires, it stays blocked until isLoadingMore is set back to false.
 */
package com.pa.pianai.ui

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.recyclerview.v7._RecyclerView

class LoadMoreScrollListener(val recyclerView: _RecyclerView,
                             val context: AnkoContext<Any>,
                             val ui: PrivateFragmentUI,
                             val uiContext: AnkoContext<Any>): RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // This early return stops repeated scroll events from starting a second load while one is
        // running.
        if (!ui.isLoadMoreEnable || ui.isLoadingMore) {
            return
        }

        val layoutManager = this.recyclerView.layoutManager
        when {
            // Only linear layout managers are handled, so any other layout manager never triggers
            // loading.
            layoutManager is LinearLayoutManager -> {

                val lastPosition = layoutManager.findLastVisibleItemPosition()
                val adapter = this.recyclerView.adapter
                val totalItemCount = adapter.itemCount

                // With 10 items, only last visible position 9 triggers a load, and a list of one
                // item never does.
                if (totalItemCount > 1 && lastPosition == totalItemCount-1) {
                    // 可以加载更多
                    if (ui._onLoadMore != null) {
                        // The flag is set before invoking, so a scroll during the callback stops
                        // at the check above.
                        ui.isLoadingMore = true
                        ui._onLoadMore!!.invoke()
                    }
                }
            }
        }
    }
}
