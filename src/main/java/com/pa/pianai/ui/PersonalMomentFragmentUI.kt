/*
 * Builds the personal moment screen for PersonalMomentFragment with Anko: a pull-to-refresh layout
 * around a RecyclerView over owner.momentList, and an empty-state image shown in its place when
 * that list is empty. The fragment registers refresh and load-more callbacks, and the view reads
 * the stored lambdas only when an event fires, so they may be set before or after createView.
 * Scrolling near the end requests more items once per isLoadingMore cycle; this class sets that
 * flag but never clears it. Avatar taps are gated on the current user's VIP, lollipop and auth
 * state, and a long press deletes a moment on the server, then rewrites the local repository and
 * list from the server's reply.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.anko._CircleRefreshLayout
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.fragment.PersonalMomentFragment
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Moment
import com.pa.pianai.model.repository.MomentRepository
import com.pa.pianai.ui.adapter.MomentRecyclerAdapter
import com.pa.pianai.ui.widget.FooterView
import com.pa.pianai.ui.widget.circlerefresh.CircleRefreshLayout
import com.pa.pianai.utils.AppUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.button
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.error
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.selector
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.indeterminateProgressDialog
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class PersonalMomentFragmentUI : AnkoComponent<PersonalMomentFragment>, AnkoLogger {
    /**
     * These views are lateinit and assigned only in createView, so finishRefreshing,
     * notifyDataSetChanged and isLoadMoreEnable throw UninitializedPropertyAccessException if they
     * run before it.
     */
    private lateinit var _refreshLayout: CircleRefreshLayout
    private lateinit var _emptyView: View
    private var _header: View? = null
    private lateinit var _recyclerView: RecyclerView
    internal var _onRefresh: (() -> Unit)? = null
    internal var _onLoadMore: (() -> Unit)? = null
    internal var _onBuy: ((Moment) -> Unit)? = null
    /**
     * Stops the scroll listener from asking for more again while a request is pending; the
     * listener raises it, and it stays true until the owner sets it back to false.
     */
    var isLoadingMore = false
    /**
     * Delegates to the adapter. If the adapter is not a MomentRecyclerAdapter, the getter reports
     * false and the setter does nothing.
     */
    var isLoadMoreEnable: Boolean
        get() {
            return (_recyclerView.adapter as? MomentRecyclerAdapter)?.isLoadMoreEnable ?: false
        }
        set(value) {
            (_recyclerView.adapter as? MomentRecyclerAdapter)?.isLoadMoreEnable = value
        }

    override fun createView(ui: AnkoContext<PersonalMomentFragment>): View = with(ui) {
        relativeLayout() {

            _refreshLayout = ankoView({ _CircleRefreshLayout(it) }, theme = 0) {
                // Sets only the initial visibility; after that, notifyDataSetChanged swaps the
                // refresh layout and the empty view.
                visibility = if (owner.momentList.isEmpty()) View.GONE else View.VISIBLE
                // Reads _onRefresh at pull time, so a callback registered later still takes
                // effect; with none set, a pull does nothing here.
                setOnRefreshListener { _onRefresh?.invoke() }
                _recyclerView = recyclerView() {
                    overScrollMode = View.OVER_SCROLL_NEVER
                    layoutManager = LinearLayoutManager(ctx)
                    adapter = MomentRecyclerAdapter(ctx, owner.momentList).apply {
                        // The footer starts in the no-more state until the adapter is told
                        // otherwise.
                        footViewState = FooterView.STATE_NO_MORE

                        onAvatarClickListener = {
                            // Tapping your own avatar does nothing. For anyone else the checks run
                            // in order: VIP, then a lollipop count of zero, then authState. The
                            // first check that fails shows its dialog.
                            if (it.id == AppUtils.me?.id) {
                            } else if ((AppUtils.me?.vipState ?: 0) <= 0) {
                                alertChargeVipDialog()
                            } else if (AppUtils.me?.lollipop == 0) {
                                alertChargeLollipopDialog()
                            } else if ((AppUtils.me?.authState ?: 0) >= 2) {
                                OpenUserProfileAction(ui, this@PersonalMomentFragmentUI, ui).invoke(it)
                            } else {
                                alertAuthDialog()
                            }
                        }

                        onVideoClickListener = BuyMomentAction(ui, this@PersonalMomentFragmentUI, ui)

                        // Asks for confirmation first; the selector offers a single option, so
                        // index 0 is the only choice and it deletes the pressed moment.
                        onVideoLongClickListener = {
                            selector("你确定要删除这个视频?", listOf("确定")) { _, i ->
                                when (i) {
                                    0 -> {

                                        deleteMoment(owner, it)

                                    }

                                }
                            }
                        }

                        // A like is sent once; the list is redrawn straight away, without waiting
                        // for the request.
                        onLike = MomentLikeAction(this, ui, this@PersonalMomentFragmentUI)

                        // CommentActivity gets the moment id and locks commenting itself.
                        onComment = MomentCommentAction(ui, this@PersonalMomentFragmentUI)


                    }

                    addOnScrollListener(object : RecyclerView.OnScrollListener() {

                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                            val visibleItemCount = layoutManager.childCount
                            val totalItemCount = layoutManager.itemCount
                            val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                            // Fires when the last visible row is within two of the end. With 5
                            // rows on screen, first visible 14 and 20 items, 5 + 14 = 19 >= 18
                            // fires; with first visible 12, 17 < 18 does not.
                            if (visibleItemCount + pastVisibleItems >= totalItemCount - 2 && !isLoadingMore) {
                                // isLoadingMore is raised only when load more is enabled, so while
                                // it is disabled, later scrolls can still trigger once it is
                                // enabled again.
                                if (isLoadMoreEnable) {
                                    isLoadingMore = true
                                    _onLoadMore?.invoke()
                                }
                            }
                        }
                    })
                    addItemDecoration(RecyclerDividerDecoration(this))
                }.lparams(matchParent, matchParent)
                setUpWithTarget(_recyclerView)
            }.lparams(matchParent, matchParent)

            // Empty-state placeholder at full size in the same parent, visible exactly when the
            // refresh layout is hidden.
            _emptyView = relativeLayout {
                visibility = if (owner.momentList.isEmpty()) View.VISIBLE else View.GONE
                imageView() {
                    // With wrapContent and centering, this padding shifts the drawn image upward
                    // from the true centre.
                    bottomPadding = dip(100)
                    setImageResource(R.mipmap.img_empty_moment)
                }.lparams(wrapContent, wrapContent) {
                    centerInParent()
                }
            }.lparams(matchParent, matchParent)

        }
    }

    /**
     * Stores the pull-to-refresh callback; a later call replaces the earlier one.
     */
    fun onRefresh(callback: () -> Unit) {
        _onRefresh = callback
    }

    /**
     * Ends the refresh state that a pull started; this class does not call it itself.
     */
    fun finishRefreshing() {
        _refreshLayout.finishRefreshing()
    }

    /**
     * Picks the visible view from the adapter's item count: with items, the list is shown and
     * redrawn; with zero, the empty image replaces it.
     */
    fun notifyDataSetChanged() {
        val adapter = _recyclerView.adapter
        if (adapter.itemCount > 0) {
            _refreshLayout.visibility = View.VISIBLE
            _emptyView.visibility = View.GONE
            adapter.notifyDataSetChanged()
        } else {
            _refreshLayout.visibility = View.GONE
            _emptyView.visibility = View.VISIBLE
        }
    }

    fun onBuy(callback: (Moment) -> Unit) {
        _onBuy = callback
    }

    /**
     * Stores the load-more callback, which the scroll listener invokes; a later call replaces the
     * earlier one.
     */
    fun onLoadMore(callback: () -> Unit) {
        _onLoadMore = callback
    }

    /**
     * Charge prompt with a caller-supplied title; both buttons dismiss the dialog and then open
     * ChargeActivity.
     */
    fun AnkoContext<*>.alertChargeDialog(content: String) {
        // Declared before alert so the click lambdas can capture it. It is assigned when show()
        // returns, which happens before any click, so dialog!! is non-null when a button runs.
        var dialog: DialogInterface? = null
        dialog = alert {
            title = content
            customView {
                verticalLayout {
                    button {
                        text = "金额充值"
                        textSize = 14f
                        onClick {
                            dialog!!.dismiss()
                            this@alertChargeDialog.startActivity<ChargeActivity>()
                        }
                    }

                    button {
                        text = "契约屋"
                        textSize = 14f
                        onClick {
                            dialog!!.dismiss()
                            this@alertChargeDialog.startActivity<ChargeActivity>()

                        }
                    }

                }
            }

        }.show()


    }

    /**
     * Shown when the current user's vipState is zero, negative or unknown; each button closes the
     * dialog and opens ChargeActivity.
     */
    private fun AnkoContext<*>.alertChargeVipDialog() {
        var dialog: DialogInterface? = null
        dialog = alert {
            title = "请先成为VIP"
            customView {
                verticalLayout {
                    button {
                        text = "成为VIP"
                        textSize = 14f
                        onClick {
                            dialog!!.dismiss()
                            this@alertChargeVipDialog.startActivity<ChargeActivity>()
                        }
                    }

                    button {
                        text = "契约屋"
                        textSize = 14f
                        onClick {
                            dialog!!.dismiss()
                            this@alertChargeVipDialog.startActivity<ChargeActivity>()
                        }
                    }

                }
            }
        }.show()
    }

    /**
     * Shown when the user's lollipop count is exactly zero; it uses the same two-button layout,
     * and both buttons lead to ChargeActivity.
     */
    internal fun AnkoContext<*>.alertChargeLollipopDialog() {
        var dialog: DialogInterface? = null
        dialog = alert {
            title = "请先购买小心心"
            customView {
                verticalLayout {
                    button {
                        text = "购买小心心"
                        textSize = 14f
                        onClick {
                            dialog!!.dismiss()
                            this@alertChargeLollipopDialog.startActivity<ChargeActivity>()
                        }
                    }

                    button {
                        text = "契约屋"
                        textSize = 14f
                        onClick {
                            dialog!!.dismiss()
                            this@alertChargeLollipopDialog.startActivity<ChargeActivity>()
                        }
                    }

                }
            }
        }.show()
    }

    /**
     * Holds the dialog in a Ref.ObjectRef so both consumer objects share one box and read element
     * at click time, after show() has filled it.
     */
    internal fun AnkoContext<*>.alertAuthDialog() {
        val dialog = Ref.ObjectRef<DialogInterface?>()
        dialog.element = alert {
            title = "请先成为VIP"
            customView {
                verticalLayout {
                    button {
                        text = "取消"
                        textSize = 14f
                        // RxBinding click stream; the cancel consumer only closes the dialog.
                        clicks().subscribe(AuthDialogCancelConsumer(dialog))
                    }

                    button {
                        text = "认证"
                        textSize = 14f
                        // Closes the dialog, then starts AuthActivity from this context.
                        clicks().subscribe(AuthDialogAuthConsumer(dialog, this@alertAuthDialog))
                    }

                }
            }
        }.show()


    }

    /**
     * Deletes the moment on the server, then replaces local state with the list the server
     * returns.
     */
    internal fun deleteMoment(owner: PersonalMomentFragment, moment: Moment) {


        // Holds the progress dialog weakly so the pending request does not keep it alive; if it
        // has already been collected, dismiss is skipped.
        val ref = WeakReference(owner.indeterminateProgressDialog("") { })
        // AppUtils.token!! throws before any request is made if there is no token. The call runs
        // on the io scheduler and its result is handled on the main thread, where views may be
        // touched.
        Http.service.deleteMoment(AppUtils.token!!.authorization, moment.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { list, e ->
                    ref.get()?.dismiss()
                    // On failure the error is logged, a toast is shown and nothing local changes.
                    if (e != null) {
                        owner.error(e.toString())
                        owner.toast("删除失败")
                    } else {
                        owner.toast("删除成功")
                        // The size of the returned list becomes the user's moment count; for
                        // example, three moments left sets it to 3.
                        AppUtils.me?.momentCount=list.size

                        // Removes the deleted moment first, then upserts every moment the server
                        // returned.
                        MomentRepository.delete(moment)
                        list.forEach {
                            MomentRepository.updateOrCreate(it)
                        }

                        // momentList is the list handed to the adapter in createView; clearing and
                        // refilling it keeps that same reference.
                        owner.momentList.clear()
                        owner.momentList.addAll(list)

                        // Shows the empty image instead of the list when nothing is left.
                        notifyDataSetChanged()

                    }
                }

    }
}
