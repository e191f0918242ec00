/*
 * Asks for the next page when the list is scrolled to its last item. The state lives on the
 * fragment. isLoadMoreEnable gates paging, and isLoadingMore is set here before _onLoadMore runs.
 * Whoever finishes the load must clear isLoadingMore, or no later page is requested.
 */
package com.pa.pianai.ui

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.recyclerview.v7._RecyclerView

internal class RecentLoadMoreScrollListener(
    private val recyclerView: _RecyclerView,
    private val context: AnkoContext<*>,
    private val fragment: RecentFragmentUI,
    private val uiContext: AnkoContext<*>
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(view: RecyclerView?, dx: Int, dy: Int) {
        super.onScrolled(view, dx, dy)

        if (!fragment.isLoadMoreEnable || fragment.isLoadingMore) {
            return
        }

        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager) {
            val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
            val adapter = recyclerView.adapter
            val itemCount = adapter.itemCount
            // Load the next page once the last item becomes visible
            if (itemCount > 1 && lastVisibleItemPosition == itemCount - 1) {
                if (fragment._onLoadMore != null) {
                    fragment.isLoadingMore = true
                    fragment._onLoadMore!!.invoke()
                }
            }
        }
    }
}
