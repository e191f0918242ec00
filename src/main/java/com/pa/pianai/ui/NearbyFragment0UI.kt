/*
 * Builds the screen for a nearby-users list: a circle pull-to-refresh layout wraps a RecyclerView,
 * and a "hi all" button sits in the bottom-right corner, hidden at first. The owner must be a
 * NearbyFragment0, because its userList feeds both the adapter and the list of users passed to the
 * hi-all callback. The host registers callbacks through onRefresh, onLoadMore, onHiToAll and onHi,
 * and the listeners set up in createView invoke them. After loading, the host calls
 * finishRefreshing or notifyDataSetChanged and clears isLoadingMore. Members that reach the
 * RecyclerView need createView to have run first, because the fields are lateinit.
 */
package com.pa.pianai.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.pa.pianai.R
import com.pa.pianai.anko._CircleRefreshLayout
import com.pa.pianai.app.activity.PersonalActivity
import com.pa.pianai.app.fragment.NearbyFragment0
import com.pa.pianai.model.bean.User
import com.pa.pianai.ui.adapter.NearbyRecyclerAdapter0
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
import org.jetbrains.anko.forEachChild
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import java.util.concurrent.TimeUnit

class NearbyFragment0UI : AnkoComponent<Any>, AnkoLogger {
    private var _onRefresh: (() -> Unit)? = null
    private var _onLoadMore: (() -> Unit)? = null
    private lateinit var _refreshLayout: CircleRefreshLayout
    private lateinit var _recyclerView: RecyclerView
    private var _onHiToAll: ((users: List<User>) -> Unit)? = null

    /**
     * Set to true just before the load-more callback runs. This class never sets it back to false,
     * so scrolling cannot trigger another load until the caller clears it.
     */
    var isLoadingMore: Boolean = false
    var isLoadMoreEnable: Boolean
        get() {
            // Delegates to the adapter. Reading gives false, and writing is silently ignored, when
            // the adapter is not a NearbyRecyclerAdapter0. Using this before createView throws,
            // because _recyclerView is still unset.
            return (_recyclerView.adapter as? NearbyRecyclerAdapter0)?.isLoadMoreEnable ?: false

        }
        set(value) {
            (_recyclerView.adapter as? NearbyRecyclerAdapter0)?.isLoadMoreEnable = value
        }

    /**
     * Starts as GONE, so nothing in this class shows it. It is public so the host can change its
     * visibility.
     */
    lateinit var hiAllView: View
    override fun createView(ui: AnkoContext<Any>) = with(ui) {
        relativeLayout {
            _refreshLayout = ankoView({ _CircleRefreshLayout(it) }, theme = 0) {
                setOnRefreshListener(object : CircleRefreshLayout.OnCircleRefreshListener {
                    override fun completeRefresh() {

                    }

                    // Runs when the refresh gesture fires. The callback is invoked on the UI
                    // dispatcher after the delay, and the spinner keeps turning until
                    // finishRefreshing is called.
                    override fun refreshing() {
                        //假装刷新一秒
                        async(UI) {
                            delay(1000)
                            _onRefresh?.invoke()
                        }
                    }

                })
                _recyclerView = recyclerView {
                    overScrollMode = RecyclerView.OVER_SCROLL_NEVER
                    // The cast throws ClassCastException if the owner is any other type.
                    val adapter = NearbyRecyclerAdapter0(ui.ctx, (ui.owner as NearbyFragment0).userList)

                    layoutManager = LinearLayoutManager(ui.ctx)
                    // Opens PersonalActivity with the clicked user's id as the "id" extra. Users
                    // with a null id are ignored.
                    adapter.onItemClickListener = {
                        if (it.id!=null)
                            startActivity<PersonalActivity>("id" to  it.id)
                    }
                this.adapter = adapter
                    addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)
                            // `or` is the non-short-circuit boolean or. The listener returns early
                            // while load-more is disabled or a load is still running.
                            if (!isLoadMoreEnable or isLoadingMore) return
                            if (layoutManager is LinearLayoutManager) {
                                val lastVisibleItemPosition = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                                val itemCount = this@recyclerView.adapter.itemCount
                                // Load-more fires only when the last item is visible. For example,
                                // with 20 items it fires when the last visible position is 19. A
                                // list with a single item never triggers it.
                                if (itemCount > 1
                                        && lastVisibleItemPosition == itemCount - 1
                                        && _onLoadMore != null
                                        && isLoadMoreEnable) {
                                    isLoadingMore = true
                                    _onLoadMore!!.invoke()
                                }
                            }
                        }
                    })
                    addItemDecoration(object : RecyclerView.ItemDecoration() {
                        private val _divider by lazy {
                            ColorDrawable(236.gray.opaque)
                        }
                        // Raw pixels, not dip. Each divider starts 10dip in from the left padding
                        // and runs to the right padding.
                        var dividerHeight: Int = 2

                        override fun onDraw(canvas: Canvas, parent: RecyclerView?, state: RecyclerView.State?) {
                            if (parent == null) return
                            val left = parent.paddingLeft + context.dip(10)
                            val right = parent.width - parent.paddingRight
                            parent.forEachChild { child ->
                                val params = child.layoutParams as RecyclerView.LayoutParams
                                // Each line is drawn just below a child's bottom margin, including
                                // after the last child.
                                val top = child.bottom + params.bottomMargin
                                val bottom = top + dividerHeight
                                _divider.setBounds(left, top, right, bottom)
                                _divider.draw(canvas)
                            }
                        }
                    })
                }.lparams {
                    width = matchParent
                    height = matchParent
                }
                setUpWithTarget(_recyclerView)
            }.lparams{
                width = matchParent
                height = matchParent
            }
            hiAllView = linearLayout {
                gravity = Gravity.CENTER_VERTICAL
                visibility = View.GONE
                horizontalPadding = dip(12)
                verticalPadding = dip(8)
                backgroundResource = R.drawable.bg_hi_all
                // throttleFirst lets the first click in each 4-second window through and drops the
                // rest.
                RxView.clicks(this)
                        .map(VoidToUnit)
                        .throttleFirst(4,TimeUnit.SECONDS)
                        .subscribe() {
                    // The visible range at the moment of the click decides which users are
                    // greeted.
                    val  (first,last) = (_recyclerView.layoutManager as LinearLayoutManager).run { findFirstVisibleItemPosition() to findLastVisibleItemPosition() }

                    _onHiToAll?.let {
                        // The upper bound is clamped to the last index of the list. For example,
                        // with a size of 5, first = 2 and last = 6, users 2..4 are passed.
                        it.invoke((owner as NearbyFragment0).userList.slice(first..Math.min(last, (owner as NearbyFragment0).userList.size - 1)))
                    }

                }

                imageView {
                    imageResource = R.mipmap.ic_hi_all
                }.lparams {   width = dip(24)
                    height = dip(17)
                }
                textView("群打招呼") {
                    textSize = 14f
                    textColor = Color.BLACK
                }.lparams {
                    leftMargin = context.dip(4)
                }
            }.lparams {
                alignParentBottom()
                alignParentRight()
                rightMargin = context.dip(10)
                bottomMargin = context.dip(10)
            }

        }
    }

    /**
     * Stored here and invoked one second after the refresh gesture starts.
     */
    fun onRefresh(callback: () -> Unit) {
        _onRefresh = callback
    }

    /**
     * Stops the refresh animation. Call it once the refreshed data has been handled.
     */
    fun finishRefreshing() {
        _refreshLayout.finishRefreshing()
    }

    /**
     * Tells the adapter to redraw everything after the owner's userList changes.
     */
    fun notifyDataSetChanged() {
        _recyclerView.adapter.notifyDataSetChanged()
    }


    /**
     * Invoked from the scroll listener once per trigger, after isLoadingMore is set.
     */
    fun onLoadMore(callback: () -> Unit) {
        _onLoadMore = callback
    }

    /**
     * Receives the users visible when the throttled hi-all button is clicked.
     */
    fun onHiToAll(callback: (users: List<User>) -> Unit) {
        _onHiToAll = callback
    }

    /**
     * Sets the listener directly on the adapter, so it must be called after createView. It is
     * silently ignored if the adapter is of another type.
     */
    fun onHi(callback: (user: User) -> Unit) {
        (_recyclerView.adapter as? NearbyRecyclerAdapter0)?.onItemHiListener = callback
    }
}
