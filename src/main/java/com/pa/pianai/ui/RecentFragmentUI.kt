/*
 * Builds the recent-photos screen: a circle refresh layout wrapping a recycler view whose adapter
 * gets the owning fragment's photo list. Pull-to-refresh and reaching the last item while
 * scrolling down are forwarded to callbacks registered through onRefresh and onLoadMore. The
 * fragment is expected to answer with finishRefreshing, notifyDataSetChanged and by clearing
 * isLoadingMore. It also shows alert dialogs that lead to ChargeActivity or AuthActivity, each
 * keeping its dialog in a one-slot array so its buttons can cancel it.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.anko._CircleRefreshLayout
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.fragment.RecentFragment
import com.pa.pianai.ui.adapter.PhotoRecyclerAdapter
import com.pa.pianai.ui.widget.circlerefresh.CircleRefreshLayout

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.customView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

class RecentFragmentUI : AnkoComponent<RecentFragment>, AnkoLogger {
    private var _header: View? = null
    /**
     * Set to true when a load-more fires and never cleared here, so the caller must reset it to
     * false after loading or no further load-more will trigger.
     */
    var isLoadingMore = false

    /**
     * Delegates to the adapter and reads false if the adapter is not a PhotoRecyclerAdapter; like
     * the other view members it needs createView to have run first, since _recyclerView is
     * lateinit.
     */
    var isLoadMoreEnable: Boolean
        get() = (_recyclerView.adapter as? PhotoRecyclerAdapter)?.isLoadMoreEnable ?: false
        set(value) {
            (_recyclerView.adapter as? PhotoRecyclerAdapter)?.isLoadMoreEnable = value
        }

    /**
     * Left null until onRefresh is called; a refresh gesture before then invokes nothing.
     */
    internal var _onRefresh: (() -> Unit)? = null

    fun onRefresh(callback: () -> Unit) {
        _onRefresh = callback
    }

    fun finishRefreshing() {
        _refreshLayout.finishRefreshing()
    }

    fun notifyDataSetChanged() {
        _recyclerView.adapter.notifyDataSetChanged()
    }

    /**
     * Left null until onLoadMore is called; a load-more trigger before then still sets
     * isLoadingMore but invokes nothing.
     */
    internal var _onLoadMore: (() -> Unit)? = null

    fun onLoadMore(callback: () -> Unit) {
        _onLoadMore = callback
    }

    private lateinit var _refreshLayout: CircleRefreshLayout
    private lateinit var _recyclerView: RecyclerView

    override fun createView(ui: AnkoContext<RecentFragment>): View = with(ui) {
        relativeLayout {
            _refreshLayout = ankoView({ _CircleRefreshLayout(it) }, theme = 0) {
                setOnRefreshListener {
                    _onRefresh?.invoke()
                }
                // The recycler view is handed to the refresh layout's setUpWithTarget after its
                // layout params are set.
                _recyclerView = recyclerView {
                    // 关闭过度滚动
                    overScrollMode = View.OVER_SCROLL_NEVER
                    layoutManager = LinearLayoutManager(ctx)
                    // Each click and action handler gets this adapter, the context and this UI
                    // object.
                    adapter = PhotoRecyclerAdapter(ctx, owner.photoList).apply {
                        onAvatarClickListener = RecentFragmentUICreateViewUserClick(ui, this@RecentFragmentUI, ui)
                        onPhotoClickListener = RecentFragmentUICreateViewPhotoClick(this, ui, this@RecentFragmentUI, ui)
                        onLike = LikePhotoAction(this, ui, this@RecentFragmentUI, ui)
                        onChat = StartChatAction(this, ui, this@RecentFragmentUI, ui)
                    }
                    addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            // The cast relies on the LinearLayoutManager assigned just above.
                            val lastVisiblePosition = (recyclerView.layoutManager as LinearLayoutManager)
                                    .findLastVisibleItemPosition()
                            val visibleItemCount = recyclerView.childCount
                            val totalItemCount = recyclerView.adapter.itemCount

                            // load more once the last item shows up while scrolling down
                            if (!isLoadingMore && isLoadMoreEnable
                                    && lastVisiblePosition == totalItemCount - 1
                                    && visibleItemCount > 0
                                    && dy > 0
                            ) {
                                // The flag is raised before the callback so later onScrolled calls
                                // in the same scroll do not fire again; for example with 20 items,
                                // reaching position 19 while dy > 0 fires once, then is blocked
                                // until isLoadingMore is reset.
                                isLoadingMore = true
                                _onLoadMore?.invoke()
                            }
                        }
                    })
                    addItemDecoration(object : RecyclerView.ItemDecoration() {})
                }.lparams {
                    width = matchParent
                    height = matchParent
                }.also { setUpWithTarget(it) }
            }.lparams {
                width = matchParent
                height = matchParent
            }
        }
    }

    private fun alertChargeDialog(ui: AnkoContext<*>, content: String, index: Int) {
        // The handlers are created before alert(...).show() returns the dialog, so they read it
        // from this array at click time, when the slot has been filled.
        val _dialog = arrayOfNulls<DialogInterface?>(1)
        _dialog[0] = ui.alert {
            message = content
            positiveButton("好") {
                _dialog[0]!!.cancel()
                // The index passed here becomes the "index" extra of ChargeActivity; the VIP flow
                // passes 1 and the lollipop flow passes 0.
                ui.startActivity<ChargeActivity>("index" to index)
            }
            negativeButton("不了") {
                _dialog[0]!!.cancel()
            }
        }.show()
    }

    /**
     * Two-step flow: this dialog cancels itself and then opens alertChargeDialog for confirmation.
     */
    internal fun alertChargeVipDialog(ui: AnkoContext<*>) {
        val _dialog = arrayOfNulls<DialogInterface?>(1)
        _dialog[0] = ui.alert {
            message = "成为VIP, 让你在十里寸光内无人能抵挡"
            // sure vip
            positiveButton("好") {
                _dialog[0]!!.cancel()
                // A second confirmation is shown, and only its positive button opens ChargeActivity.
                alertChargeDialog(ui, "确认成为VIP?", 1)
            }
            // not sure vip
            negativeButton("不了") {
                _dialog[0]!!.cancel()
            }
        }.show()
    }

    private fun alertChargeLollipopDialog(ui: AnkoContext<*>) {
        val _dialog = arrayOfNulls<DialogInterface?>(1)
        _dialog[0] = ui.alert {
            message = "使用棒棒可以查看更多哦"
            // sure buy
            positiveButton("好") {
                _dialog[0]!!.cancel()
                // Confirmation step, as in the VIP flow but with index 0.
                alertChargeDialog(ui, "确认购买?", 0)
            }
            // not sure buy
            negativeButton("不了") {
                _dialog[0]!!.cancel()
            }
        }.show()
    }

    /**
     * The buttons use RxBinding click streams, each subscribed to a consumer that shares this
     * dialog holder; both consumers cancel the dialog, and only the second one also starts
     * AuthActivity.
     */
    internal fun alertAuthDialog(dialogContext: AnkoContext<*>) {
        val _dialog = arrayOfNulls<DialogInterface?>(1)
        _dialog[0] = dialogContext.alert {
            customView {
                verticalLayout {
                    textView("亲～您毫无身份, 不理你在当地居然还有30年了😁😁😁")
                    // not auth
                    button("暂不认证").clicks()
                            .subscribe(AlertAuthDialogCancelClick(_dialog))
                    // auth
                    button("立即认证").clicks()
                            .subscribe(AlertAuthDialogAuthClick(_dialog, dialogContext))
                }
            }
        }.show()
    }
}
