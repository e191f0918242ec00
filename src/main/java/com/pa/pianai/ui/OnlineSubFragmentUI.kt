/*
 * Builds the view for an online-users screen: a pull-to-refresh layout wrapping a three-column
 * grid of the owning fragment's userList. The fragment registers callbacks through onRefresh and
 * onLoadMore, and this UI invokes them. A pull gesture runs the refresh callback after a
 * one-second delay. Scrolling until the last item is completely visible runs the load-more
 * callback, and isLoadingMore blocks further calls until the caller resets it. createView must run
 * first, because finishRefreshing, notifyDataSetChanged and isLoadMoreEnable use the lateinit
 * views it assigns.
 */
package com.pa.pianai.ui

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewManager

import com.pa.pianai.anko._CircleRefreshLayout
import com.pa.pianai.app.activity.PersonalActivity
import com.pa.pianai.app.fragment.OnlineSubFragment
import com.pa.pianai.ui.adapter.OnlineSubRecyclerAdapter
import com.pa.pianai.ui.widget.circlerefresh.CircleRefreshLayout

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.recyclerview.v7.recyclerView

// Anko-style builder that creates a refresh layout and adds it to the parent
private inline fun ViewManager.circleRefreshLayout(init: _CircleRefreshLayout.() -> Unit): _CircleRefreshLayout {
    // A theme of 0 leaves the parent's context as it is. init runs before addView, so children and
    // listeners exist before the layout is attached.
    val view = _CircleRefreshLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

class OnlineSubFragmentUI : AnkoComponent<OnlineSubFragment>, AnkoLogger {

    private lateinit var _refreshLayout : CircleRefreshLayout
    private lateinit var _recyclerView : RecyclerView
    private var _header : View? = null

    private var _onRefresh : (() -> Unit)? = null
    private var _onLoadMore : (() -> Unit)? = null

    /**
     * Set to true when load-more fires and never cleared here, so the caller must set it back to
     * false when loading ends or no further loads happen.
     */
    var isLoadingMore = false
    /**
     * Delegates to the adapter. If the adapter is not an OnlineSubRecyclerAdapter, the getter
     * reports false and the setter does nothing.
     */
    var isLoadMoreEnable : Boolean
        get() {
            return (_recyclerView.adapter as? OnlineSubRecyclerAdapter)?.isLoadMoreEnable ?: false
        }
        set(value) {
            (_recyclerView.adapter as? OnlineSubRecyclerAdapter)?.let {
                it.isLoadMoreEnable = value
            }
        }

    override fun createView(ui: AnkoContext<OnlineSubFragment>): View = with(ui) {
        relativeLayout {
            _refreshLayout = circleRefreshLayout {
                setOnRefreshListener(object : CircleRefreshLayout.OnCircleRefreshListener {
                    override fun refreshing() {
                        // The delay runs on the UI context, so the refresh callback may touch
                        // views directly.
                        async(UI) {
                            delay(1000)
                            _onRefresh?.invoke()
                        }
                    }

                    override fun completeRefresh() {}
                })

                _recyclerView = recyclerView {
                    overScrollMode = RecyclerView.OVER_SCROLL_NEVER

                    val gridManager = GridLayoutManager(ctx, 3)
                    // The load-more row spans all three columns and every other item spans one.
                    // For example, seven users give rows of 3, 3 and 1, with the footer on its own
                    // row.
                    gridManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup(){
                        override fun getSpanSize(position: Int): Int {
                            // This is a hard cast, so it throws if the adapter is replaced with
                            // another type.
                            val adapter = this@recyclerView.adapter as OnlineSubRecyclerAdapter
                            if(adapter.isLoadMoreItem(position)){
                                return gridManager.spanCount
                            }
                            return 1
                        }
                    }
                    layoutManager = gridManager

                    val onlineAdapter = OnlineSubRecyclerAdapter(ctx, owner.userList)
                    onlineAdapter.onItemClickListener = { user ->
                        user.id?.let {
                            ctx.startActivity<PersonalActivity>("id" to it)
                        }
                    }
                    adapter = onlineAdapter

                    addOnScrollListener(object : RecyclerView.OnScrollListener(){
                        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)
                            if(!isLoadMoreEnable or isLoadingMore) return

                            val lastVisiblePosition : Int
                            if (this@recyclerView.layoutManager is GridLayoutManager) {
                                lastVisiblePosition = (this@recyclerView.layoutManager as GridLayoutManager).findLastCompletelyVisibleItemPosition()
                            }else{
                                return
                            }

                            val itemCount = this@recyclerView.adapter.itemCount
                            // This needs at least two items, so a lone item never triggers a load.
                            // For example, with 10 items, a last completely visible position of 9
                            // fires the callback.
                            if(itemCount > 1 && lastVisiblePosition == itemCount - 1){
                                if(_onLoadMore != null){
                                    // The flag is set before the call, so scroll events arriving
                                    // during the callback return early at the guard above.
                                    isLoadingMore = true
                                    _onLoadMore?.invoke()
                                }
                            }
                        }
                    })
                }.lparams(matchParent, matchParent)
                // This must follow the assignment of _recyclerView, because it receives that grid.
                setUpWithTarget(_recyclerView)
            }.lparams(matchParent, matchParent)
        }
    }

    fun onRefresh(callback: () -> Unit) {
        this._onRefresh = callback
    }

    fun finishRefreshing() = _refreshLayout.finishRefreshing()

    /**
     * Redraws every item, for example after the fragment changes its userList.
     */
    fun notifyDataSetChanged(){
        _recyclerView.adapter.notifyDataSetChanged()
    }

    fun onLoadMore(callback: () -> Unit) {
        this._onLoadMore = callback
    }

}
