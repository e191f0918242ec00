/*
 * Builds the nearby-users screen as an Anko layout: a circular pull-to-refresh layout wrapping a
 * three-column user grid, plus a floating group-greeting button at the bottom right. The owning
 * fragment supplies the user list and registers callbacks through onRefresh, onLoadMore, onHiToAll
 * and onHi, which this class stores and fires from refresh, scroll and click events. createView
 * must run before isLoadMoreEnable, finishRefreshing, notifyDataSetChanged or onHi is used,
 * because they read the lateinit views. Nothing in this class resets isLoadingMore after a
 * load-more fires.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.anko._CircleRefreshLayout
import com.pa.pianai.app.activity.PersonalActivity
import com.pa.pianai.app.fragment.NearbyFragment1
import com.pa.pianai.model.bean.User
import com.pa.pianai.ui.adapter.NearbyRecyclerAdapter1
import com.pa.pianai.ui.widget.circlerefresh.CircleRefreshLayout
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import java.util.concurrent.TimeUnit

class NearbyFragment1UI : AnkoComponent<NearbyFragment1>,AnkoLogger {
    private lateinit var _refreshLayout: CircleRefreshLayout


    /**
     * Called one second after the refresh layout reports that it is refreshing.
     */
    private var _onRefresh: (() -> Unit)? = null

    private lateinit var _recyclerView: RecyclerView

    private var _header: View? = null

    private var _onLoadMore: (() -> Unit)? = null
    /**
     * Delegates to the adapter. It reads false when the adapter is not a NearbyRecyclerAdapter1,
     * and setting it then has no effect.
     */
    var isLoadMoreEnable:Boolean
    get() {
        return (_recyclerView.adapter as? NearbyRecyclerAdapter1)?.isLoadMoreEnable?:false
    }
    set(value) {
        (_recyclerView.adapter as? NearbyRecyclerAdapter1)?.isLoadMoreEnable = value
    }
    /**
     * Set to true just before the load-more callback fires, so further scrolling cannot trigger it
     * again.
     */
    var isLoadingMore = false

    /**
     * Starts hidden (GONE) and is exposed so the owner can decide when to show it.
     */
    lateinit var  hiAllView: View


    override fun createView(ui: AnkoContext<NearbyFragment1>): View = with(ui) {

        relativeLayout {
            _refreshLayout = ankoView({ _CircleRefreshLayout(it) }, 0) {
                setOnRefreshListener(object : CircleRefreshLayout.OnCircleRefreshListener{
                    override fun completeRefresh() {

                    }

                    override fun refreshing() {
                        // Delays on the UI dispatcher rather than blocking, so the spinner stays
                        // up for at least a second before the callback runs on the main thread.
                        async(UI) {
                            delay(1000L)
                            _onRefresh?.invoke()
                        }

                    }

                })
                 _recyclerView = recyclerView {
                     val recycler = this
                     overScrollMode = View.OVER_SCROLL_NEVER
                     layoutManager = GridLayoutManager(ui.ctx, 3)
                     // The adapter holds the owner's userList itself, so changes to that list
                     // appear after notifyDataSetChanged.
                     adapter = NearbyRecyclerAdapter1(ui.ctx, ui.owner.userList)
                                 .apply {
                                     onItemClickListener = {
                                         if (it.id != null) {
                                             // Users with a null id open nothing.
                                             ui.ctx.startActivity<PersonalActivity>("id" to it.id)
                                         }
                                     }
                                 }
                     addOnScrollListener(object : RecyclerView.OnScrollListener() {
                         override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                             super.onScrolled(recyclerView, dx, dy)
                             // Exits early while load-more is disabled or a load is already in
                             // progress.
                             if(!isLoadMoreEnable or isLoadingMore){
                                 return
                             }
                             val layoutManager = recycler.layoutManager
                             // GridLayoutManager extends LinearLayoutManager, so this check passes
                             // for the three-column grid.
                             if (layoutManager is LinearLayoutManager) {
                                 val lastItemPosition = layoutManager.findLastVisibleItemPosition()
                                 val itemCount = recycler.adapter.itemCount
                                 // With 30 items, the callback fires once position 29 becomes
                                 // visible. A list holding a single item never triggers it.
                                 if (itemCount > 1 && lastItemPosition == itemCount - 1 && _onLoadMore!=null  && isLoadMoreEnable ) {
                                     isLoadingMore = true
                                     _onLoadMore!!.invoke()
                                 }
                             }

                         }
                     })
                     addItemDecoration(object : RecyclerView.ItemDecoration(),AnkoLogger{
                         override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                             val params = (view.layoutParams as? RecyclerView.LayoutParams)?: return
                             // The column is the position modulo 3. For example, position 7 falls
                             // in column 1 and gets no offset, while positions 6 and 8 get 20dp,
                             // so the side columns sit lower than the middle one.
                             val column = params.viewLayoutPosition.rem(3)
                             // 第一列和第三列的 item 设置上间距
                             if (column == 0) {
                                 outRect.top = dip(20)
                             }
                             if (column == 2) {
                                 outRect.top = dip(20)
                             }
                         }
                     })
                 }.apply {
                     // The wrap_content values are overwritten at once, so the list fills the
                     // refresh layout.
                     layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent).apply {
                         width = matchParent
                         height = matchParent
                     }
                 }.also { setUpWithTarget(it) }
            }.lparams {
                width = matchParent
                height = matchParent
            }

            hiAllView = linearLayout {
                visibility = View.GONE
                gravity = Gravity.CENTER_VERTICAL
                horizontalPadding = dip(12)
                verticalPadding = dip(8)
                backgroundResource = R.drawable.bg_hi_all
                // throttleFirst passes the first click and drops any further clicks within the
                // next four seconds.
                clicks().throttleFirst(4, TimeUnit.SECONDS).subscribe {
                    val pair = (_recyclerView.layoutManager as LinearLayoutManager).let {
                        it.findFirstVisibleItemPosition() to it.findLastVisibleItemPosition()
                    }
                    // The range is clamped to the end of the list. For example, visible positions
                    // 3..11 with 10 users gives users at indices 3..9.
                    val subList = ui.owner.userList.slice(pair.first..Math.min(pair.second, ui.owner.userList.size -1))
                    _onHiToAll?.invoke(subList)
                }

                imageView {
                    imageResource = R.mipmap.ic_hi_all
                }.lparams {
                    width = dip(24)
                    height = dip(17)
                }
                textView {
                    text = "群打招呼"
                    textSize = 14f
                    textColor = Color.BLACK
                }.lparams {
                    leftMargin = dip(4)
                }

            }.lparams {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                rightMargin = dip(10)
                bottomMargin = dip(10)
            }


        }

    }


    fun onRefresh(callback: () -> Unit) {
        _onRefresh = callback
    }

    /**
     * Stops the refresh animation. The owner calls this once its refresh work is done.
     */
    fun finishRefreshing() {
        _refreshLayout.finishRefreshing()
    }

    fun notifyDataSetChanged() {
        _recyclerView.adapter.notifyDataSetChanged()
    }

    fun onLoadMore(callback: () -> Unit) {
        _onLoadMore = callback
    }

    /**
     * Receives the users who were visible when the greeting button was clicked.
     */
    private var _onHiToAll : ((List<User>)->Unit)? = null

    fun onHiToAll(callback: (List<User>) -> Unit){
        _onHiToAll = callback
    }

    /**
     * Installs the callback on the adapter directly, so it only works after createView and only
     * for a NearbyRecyclerAdapter1.
     */
    fun onHi(callback: (User)->Unit) {
        (_recyclerView.adapter as?  NearbyRecyclerAdapter1)?.onItemHiListener = callback
    }


}
