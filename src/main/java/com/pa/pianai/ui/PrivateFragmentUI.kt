/*
 * Builds the Anko view for PrivateFragment: a pull-to-refresh circle layout wrapping a
 * RecyclerView of moments, plus the charge, VIP and login dialogs its list actions may raise. The
 * fragment registers refresh, load-more and buy callbacks through the setter methods. The UI
 * invokes those callbacks on pull, on scrolling to the end, and through the adapter listeners. The
 * fragment answers by changing its momentList, then calling notifyDataSetChanged, finishRefreshing
 * and resetting isLoadingMore. createView must run first, since the lateinit views behind the
 * other methods are only assigned there.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View

import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.anko.circleRefreshLayout
import com.pa.pianai.app.activity.AuthActivity
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.activity.CommentActivity
import com.pa.pianai.app.fragment.PrivateFragment
import com.pa.pianai.model.bean.Moment
import com.pa.pianai.ui.adapter.MomentRecyclerAdapter
import com.pa.pianai.ui.widget.circlerefresh.CircleRefreshLayout
import com.pa.pianai.utils.AppUtils

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.cancelButton
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView

class PrivateFragmentUI : AnkoComponent<PrivateFragment>, AnkoLogger {

    private var _header: View? = null

    private lateinit var _recyclerView: RecyclerView
    private lateinit var _refreshLayout: CircleRefreshLayout

    /**
     * Each callback slot holds one handler, and a later registration replaces the earlier one;
     * while null, the matching event does nothing.
     */
    internal var _onRefresh: (() -> Unit)? = null
    internal var _onLoadMore: (() -> Unit)? = null
    internal var _onBuy: ((Moment) -> Unit)? = null

    /**
     * Guards load-more so only one request is outstanding; the scroll listener sets it, and the
     * owner clears it.
     */
    var isLoadingMore: Boolean = false


    /**
     * Delegates to the adapter, so it reads false and ignores writes if the adapter is not a
     * MomentRecyclerAdapter; touching it before createView throws because _recyclerView is
     * lateinit.
     */
    var isLoadMoreEnable: Boolean
        get() = (_recyclerView.adapter as? MomentRecyclerAdapter)?.isLoadMoreEnable ?: false
        set(value) {
            (_recyclerView.adapter as? MomentRecyclerAdapter)?.isLoadMoreEnable = value
        }

    override fun createView(ui: AnkoContext<PrivateFragment>): View = with(ui) {
        relativeLayout {
            // TODO 没有加载到数据占位效果
            _refreshLayout = circleRefreshLayout {
                // Only the start of a pull is forwarded; the spinner keeps running until the owner
                // calls finishRefreshing.
                setOnRefreshListener(object : CircleRefreshLayout.OnCircleRefreshListener {
                    override fun refreshing() {
                        _onRefresh?.invoke()
                    }

                    override fun completeRefresh() {
                    }
                })
                _recyclerView = recyclerView {
                    overScrollMode = View.OVER_SCROLL_NEVER
                    layoutManager = LinearLayoutManager(ctx)

                    // The adapter is given the owner's momentList, so the owner changes that list
                    // and then calls notifyDataSetChanged for the rows to update.
                    val adapter = MomentRecyclerAdapter(ctx, owner.momentList)

                    adapter.apply {
                        onAvatarClickListener = CreateViewUserClickListener(ui, this@PrivateFragmentUI, ui)

                        // Gates on lollipops / auth, then hands the moment to _onBuy.
                        onVideoClickListener = CreateViewMomentBuyListener(ui, this@PrivateFragmentUI, ui)

                        // With no signed-in user, show the login prompt. Otherwise the like is
                        // sent to the server.
                        onLike = { moment ->
                            if (AppUtils.me == null)
                                alertAuthDialog()
                            else
                                CreateViewMomentLikeListener(adapter, ui, this@PrivateFragmentUI, ui).invoke(moment)
                        }

                        // This follows the same gate as liking. CommentActivity gets the moment id
                        // and locks commenting itself.
                        onComment = { moment ->
                            if (AppUtils.me == null)
                                alertAuthDialog()
                            else
                                ctx.startActivity<CommentActivity>("id" to moment.id)
                        }
                    }

                    this.adapter = adapter

                    addOnScrollListener(object : RecyclerView.OnScrollListener() {

                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                            super.onScrollStateChanged(recyclerView, newState)
                            // This cast holds only because the layout manager set above is a
                            // LinearLayoutManager; another manager type would crash here.
                            val layoutManager: LinearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                            // Load more fires when the last item is visible. For example, with 10
                            // items and position 9 visible, 9 + 1 == 10 and the idle state
                            // triggers it. With 1 item or fewer the list cannot scroll to idle, so
                            // starting a drag counts instead. With 0 items,
                            // findLastVisibleItemPosition gives -1, and -1 + 1 == 0 matches.
                            if (layoutManager.findLastVisibleItemPosition() + 1 == adapter.itemCount
                                    && ((adapter.itemCount > 1 && newState == RecyclerView.SCROLL_STATE_IDLE)
                                    || (adapter.itemCount <= 1 && newState == RecyclerView.SCROLL_STATE_DRAGGING))
                                    && !isLoadingMore && adapter.isLoadMoreEnable) {
                                // The flag is set before the callback, so further scroll events
                                // cannot fire a second request. Nothing in this class clears
                                // isLoadingMore, so the owner must reset it when loading ends.
                                isLoadingMore = true
                                _onLoadMore?.invoke()
                            }

                        }
                    })

                    addItemDecoration(object : RecyclerView.ItemDecoration() {
                        // Each child with a layout position gets a 3dp gap below it; views
                        // reporting NO_POSITION get no offset.
                        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
                            val position = parent.getChildLayoutPosition(view)

                            if (position != RecyclerView.NO_POSITION) {
                                outRect.bottom = dip(3)
                            }
                        }
                    })
                }.lparams(matchParent, matchParent)
                // This must come after _recyclerView is assigned in this block, since the refresh
                // layout is handed that instance.
                setUpWithTarget(_recyclerView)
            }.lparams(matchParent, matchParent)
        }
    }

    /**
     * Registers the handler run when the user pulls to refresh.
     */
    fun onRefresh(callback: () -> Unit) {
        _onRefresh = callback
    }

    /**
     * Call after refresh data has arrived, to end the spinner that the pull started.
     */
    fun finishRefreshing() {
        _refreshLayout.finishRefreshing()
    }

    /**
     * Rebinds every row from the shared momentList; the adapter must already be set by createView.
     */
    fun notifyDataSetChanged() {
        _recyclerView.adapter.notifyDataSetChanged()
    }

    /**
     * Registers the handler for reaching the list end; it should clear isLoadingMore when
     * finished, or later loads never fire.
     */
    fun onLoadMore(callback: () -> Unit) {
        _onLoadMore = callback
    }

    /**
     * Registers the handler that receives a moment once a purchase is to go ahead.
     */
    fun onBuy(callback: (Moment) -> Unit) {
        _onBuy = callback
    }

    /**
     * This shows the given message with a button that opens ChargeActivity on the VIP tab.
     */
    fun AnkoContext<*>.alertChargeDialog(content: String) {
        alert {
            message = content
            positiveButton("升级会员") {
                ctx.startActivity<ChargeActivity>("index" to 1)
            }
            cancelButton {}
        }.show()
    }

    /**
     * Same dialog as alertChargeDialog, but with a fixed VIP message; it also opens ChargeActivity
     * at index 1.
     */
    private fun AnkoContext<*>.alertChargeVipDialog() {
        alert {
            message = "VIP 会员才能解锁该功能，要立即升级吗"
            positiveButton("升级会员") {
                ctx.startActivity<ChargeActivity>("index" to 1)
            }
            cancelButton {}
        }.show()
    }

    /**
     * When the balance is too low, this offers to open ChargeActivity on the lollipop tab.
     */
    internal fun AnkoContext<*>.alertChargeLollipopDialog() {
        alert {
            message = "您当前本命币余额不足，现在就去充值本命币吗？"
            positiveButton("充值本命币") {
                ctx.startActivity<ChargeActivity>("index" to 0)
            }
            cancelButton {}
        }.show()
    }

    /**
     * Builds a custom login prompt with two buttons, used here when a signed-out user likes or
     * comments.
     */
    internal fun AnkoContext<*>.alertAuthDialog() {
        // Declared before the builder so the button handlers can capture it. It is assigned to the
        // DialogInterface that show() returns, which is in place before any click can happen.
        var dialog: DialogInterface? = null
        dialog = alert {
            customView {
                verticalLayout {
                    setBackgroundResource(R.drawable.bg_gift_dialog)
                    textView {
                        gravity = Gravity.CENTER_HORIZONTAL
                        text = "没有点上赞"
                        textSize = 17f
                        textColor = Color.WHITE
                        typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                    }.lparams(matchParent, wrapContent) {
                        horizontalMargin = dip(36)
                        topMargin = dip(30)
                        bottomMargin = dip(11)
                    }
                    textView {
                        gravity = Gravity.CENTER_HORIZONTAL
                        text = "您需要登陆使用才能"
                        textSize = 14f
                        textColor = Color.WHITE
                    }.lparams(matchParent, wrapContent) {
                        horizontalMargin = dip(36)
                    }
                    textView {
                        gravity = Gravity.CENTER_HORIZONTAL
                        text = "点赞哟"
                        textSize = 14f
                        textColor = Color.WHITE
                    }.lparams(matchParent, wrapContent) {
                        horizontalMargin = dip(36)
                    }
                    // The button row: the left button goes to login and the right button cancels,
                    // each 146dp wide.
                    linearLayout {
                        leftPadding = dip(15)
                        rightPadding = dip(15)
                        topPadding = dip(15)
                        gravity = Gravity.CENTER_HORIZONTAL
                        val ok = button {
                            setPadding(0, dip(11), 0, dip(11))
                            backgroundResource = R.drawable.selector_btn_recharge
                            textSize = 14f
                            text = "登陆"
                            textColor = Color.WHITE
                        }.lparams(width = dip(146))
                        val cancel = button {
                            setPadding(0, dip(11), 0, dip(11))
                            textSize = 14f
                            text = "取消"
                            textColor = Color.WHITE
                        }.lparams(width = dip(146))
                        // Cancel only closes the dialog.
                        cancel.clicks().subscribe {
                            dialog?.cancel()
                        }
                        // The dialog is closed before AuthActivity starts, so it is not left
                        // showing behind the login screen.
                        ok.clicks().subscribe {
                            dialog?.cancel()
                            startActivity<AuthActivity>()
                        }
                    }
                }
            }
        }.show()
    }
}
