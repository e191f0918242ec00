/*
 * Shows a paged list of nearby users from the server, lets the user greet one or all of them, and
 * offers a VIP purchase dialog that leads into payment. onCreateView connects the UI callbacks for
 * refresh, load-more, greet-all and greet-one to private methods, and onActivityCreated starts the
 * first refresh. refresh and loadMore both go through loadData, which fetches by offset, merges
 * each user into UserRepository and passes the merged list to a callback that updates userList and
 * the list state. hiToAll opens alertChargeVipDialog for users who may not greet everyone. The
 * dialog's confirm button turns the chosen plan into a code and calls prePay, which fetches
 * payment data and starts PayActivity.
 */
package com.pa.pianai.app.fragment

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import com.github.florent37.viewanimator.ViewAnimator
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.R
import com.pa.pianai.app.activity.ChargeActivity
import com.pa.pianai.app.activity.PayActivity
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Hi
import com.pa.pianai.model.bean.PrePayResp
import com.pa.pianai.model.bean.Token
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.ui.NearbyFragment0UI
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.Constants
import com.pa.pianai.utils.LocationUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.error
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.warn
import org.jetbrains.anko.wrapContent

class NearbyFragment0 : BaseFragment(), AnkoLogger {
    /**
     * Changed in place by refresh and loadMore, each time followed by _ui.notifyDataSetChanged().
     */
    val userList = ArrayList<User>()

    private val _ui by lazy { NearbyFragment0UI() }
    /**
     * Counts load-more callbacks since the last refresh, including those that return an empty
     * page. Failed requests do not count, and refresh sets it back to 0.
     */
    private var _currentPage = 0
    /**
     * Limits load-more to five completed calls after a refresh. When the sixth load-more is
     * requested, both load-more flags are cleared and nothing is fetched.
     */
    private val MAX_PAGE_COUNT = 5
    /**
     * Index of the selected plan in the VIP dialog, 0 or 1. As a field it keeps its value between
     * openings of the dialog, and the confirm button reads it.
     */
    internal var _chargeIndex = 0 //设置默认选中

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _ui.onRefresh { refresh() }
        _ui.onLoadMore {
            if (_currentPage < MAX_PAGE_COUNT) {
                loadMore()
            } else {
                // Both flags are cleared so the loading indicator stops and no further load-more
                // events start a request.
                _ui.apply {
                    this.isLoadMoreEnable = false
                    this.isLoadingMore = false
                }
            }
        }
        _ui.onHiToAll { users -> hiToAll(users) }

        // A fresh context each time: the view is built again when the page comes back (tab switch).
        val view = _ui.createView(AnkoContext.create(activity!!, this, false))
        _ui.onHi { user -> hi(user) }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The first fetch starts from offset 0 once the activity exists.
        refresh()
    }

    override fun onStart() {
        super.onStart()
        // Redraws from the current userList on every start; no request is made here.
        _ui.notifyDataSetChanged()
    }

    /**
     * Fetches from offset 0 and replaces the whole list. The outgoing User objects get distance
     * set to null before removal. The new entries carry the distance copied in by loadData's
     * merge.
     */
    private fun refresh() = loadData(0, { list ->
        userList.apply {
            forEach { it.distance = null }
            clear()
            addAll(list)
        }
        _currentPage = 0
        with(_ui) {
            finishRefreshing()
            this.isLoadMoreEnable = true
            notifyDataSetChanged()
            // The greet-all view fades in, alpha 0 to 1 over 300 ms, only while it is GONE. Later
            // refreshes find it visible and leave it alone.
            if (hiAllView.visibility == View.GONE) {
                hiAllView.visibility = View.VISIBLE
                ViewAnimator
                        .animate(hiAllView)
                        .alpha(0f, 1f)
                        .duration(300)
                        .start()
            }
        }
    })

    /**
     * The offset is the number of users already held, not a page number. For example, after a
     * refresh that returned 20 users the next request uses offset 20.
     */
    private fun loadMore() = loadData(userList.size, { list ->
        _currentPage += 1

        // An empty page turns load-more off, but the page counter above has already gone up.
        if (list.isEmpty()) {
            _ui.isLoadMoreEnable = false
        } else {
            userList.addAll(list)
        }
        _ui.apply {
            isLoadingMore = false
            notifyDataSetChanged()
        }
    })

    /**
     * The default onError logs a warning and shows a toast. refresh and loadMore both rely on this
     * default.
     */
    private fun loadData(
            offset: Int = 0,
            onSuccess: (List<User>) -> Unit,
            onError: (Throwable) -> Unit = {
                warn { it.toString() }
                Toast.makeText(activity, "加载信息失败,请重试", Toast.LENGTH_SHORT).show()
            }) {
        val token: Token? = AppUtils.token
        // With no token, no request is made and neither callback runs.
        if (token == null) {
            Toast.makeText(activity, "用户身份验证异常,请重新登录", Toast.LENGTH_SHORT).show()
            return
        }

        // The request runs on the IO scheduler and the callback on the main thread. The BiConsumer
        // receives either the list or a throwable.
        Http.service
                .nearby(token.authorization, offset)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer<List<User>, Throwable> { list, throwable ->
                    if (throwable != null) {
                        // Both the refresh and the load-more indicators are reset on error before
                        // onError runs, since the same path serves both callers.
                        _ui.finishRefreshing()
                        _ui.isLoadingMore = false
                        onError(throwable)
                        return@BiConsumer
                    }

                    // Each user's residence is set to LocationUtils.city before the merge, so the
                    // merge always takes the current city as residence, not a value from the
                    // server.
                    val newList = list.mapTo(ArrayList(list.size)) {
                        it.residence = LocationUtils.city
                        // When a record already exists, only these profile fields, the residence
                        // and the distance are taken from the response. All other fields keep their
                        // earlier values. newList holds whatever updateOrCreate returns.
                        UserRepository.updateOrCreate(it) { last, current ->
                            last.copy(
                                    name = current.name,
                                    avatar = current.avatar,
                                    gender = current.gender,
                                    age = current.age,
                                    autograph = current.autograph,
                                    residence = current.residence
                            ).apply { distance = current.distance }
                        }
                    }
                    // Runs only on success. The subscription goes into _disposables.
                    onSuccess(newList)
                }).let(_disposables::add)
    }

    private fun hiToAll(users: List<User>) {

        // A missing vipState counts as 0. A user with vipState 0 who is not female gets the VIP
        // dialog. A female user, or any user with a nonzero vipState, continues. If AppUtils.me is
        // null, vipState reads as 0 and the gender test is true, so the dialog opens.
        if ((AppUtils.me?.vipState ?: 0) == 0 && AppUtils.me?.gender != Gender.Female) {
            alertChargeVipDialog()
            return
        }

        // Only users whose hiEnabled is true are greeted.
        val hiResultUsers = users.filter { it.hiEnabled }

        // The toast comes before the emptiness check, so it appears even when nobody is eligible.
        Toast.makeText(activity, "群招呼已发送", Toast.LENGTH_SHORT).show()

        if (hiResultUsers.isEmpty()) {
            error { "无可打招呼对象" }
            return
        }

        // Each user is marked in the repository and the list is redrawn before the request is
        // sent. A failed request only logs, and these marks stay.
        hiResultUsers.forEach {
            UserRepository.setHiEnabled(it.id!!)
        }
        _ui.notifyDataSetChanged()

        // One request carries all eligible ids as strings.
        Http.service
                .hi(AppUtils.token!!.authorization, Constants.CHANNEL, Hi(hiResultUsers.map { it.id.toString() }))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer<Hi, Throwable> { _, throwable ->
                    if (throwable != null) {
                        error { "群打招呼失败: $throwable" }
                        return@BiConsumer
                    }
                })
    }

    /**
     * Same pattern as hiToAll for one user: mark in the repository, redraw, then send a request
     * whose failure is only logged.
     */
    private fun hi(user: User) {
        UserRepository.setHiEnabled(user.id!!)
        _ui.notifyDataSetChanged()
        Http.service
                .hi(AppUtils.token!!.authorization, Constants.CHANNEL, Hi(listOf<String>(user.id!!.toString())))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer<Hi, Throwable> { _, throwable ->
                    if (throwable != null) {
                        error { "向${user.id}打招呼失败" }
                        return@BiConsumer
                    }
                })
    }

    private fun alertChargeVipDialog() {
        // Declared before the builder so the click handlers inside it can dismiss the dialog. It
        // holds the DialogInterface returned by show() at the end, which is set before any click
        // can run.
        var dialog: DialogInterface? = null
        dialog = activity!!.alert {
            customView {
                // Collects the plan items in order so a click on one can restyle all of them.
                val list = ArrayList<LinearLayout>()

                relativeLayout {
                    verticalLayout {
                        gravity = Gravity.CENTER_HORIZONTAL
                        padding = dip(10)

                        textView {
                            text = "开通VIP"
                            textSize = 18f
                            textColor = 0xff407b.opaque
                        }.lparams()

                        textView {
                            text = "开通VIP可无限制使用群打招呼功能"
                            textSize = 12f
                            textColor = 0xff407b.opaque
                            backgroundColor = 0xfdece4.opaque
                            gravity = Gravity.CENTER
                            verticalPadding = dip(10)
                        }.lparams(width = matchParent) {
                            topMargin = dip(10)
                        }

                        relativeLayout {
                            linearLayout {
                                verticalPadding = dip(20)

                                // Each entry is ((period to level) to (price to unitPrice)). For example,
                                // the first gives "三个月", "VIP", "¥100" and "33元/月".
                                arrayOf(
                                        "三个月" to "VIP" to ("¥100" to "33元/月"),
                                        "一个月" to "VIP" to ("¥68" to "2.2元/天")
                                ).forEachIndexed { index, pair ->
                                    val (plan, prices) = pair
                                    // Splits the nested pairs, for example "三个月" and "VIP" here,
                                    // then "¥100" and "33元/月".
                                    val (period, level) = plan
                                    val (price, unitPrice) = prices

                                    val item = verticalLayout {
                                        verticalPadding = dip(10)
                                        horizontalPadding = dip(15)
                                        gravity = Gravity.CENTER_HORIZONTAL
                                        // The item's first background follows _chargeIndex, so the
                                        // last selection is shown again when the dialog reopens.
                                        backgroundResource = if (index == _chargeIndex) R.drawable.bg_charge_item_on else R.drawable.bg_charge_item_off

                                        linearLayout {
                                            gravity = Gravity.BOTTOM
                                            textView {
                                                text = period
                                                textSize = 16f
                                                textColor = 0xff407b.opaque
                                            }.lparams(wrapContent) {
                                                horizontalMargin = dip(2)
                                            }

                                            textView {
                                                text = level
                                                textSize = 10f
                                                textColor = 0xff407b.opaque
                                            }.lparams(wrapContent) {
                                                horizontalMargin = dip(2)
                                            }
                                        }.lparams(wrapContent)

                                        linearLayout {
                                            gravity = Gravity.BOTTOM
                                            textView {
                                                text = price
                                                textSize = 16f
                                                textColor = 119.gray.opaque
                                                gravity = Gravity.CENTER
                                            }.lparams(wrapContent) {
                                                weight = 1f
                                                width = 0
                                                horizontalMargin = dip(2)
                                            }

                                            textView {
                                                text = unitPrice
                                                textSize = 10f
                                                textColor = 119.gray.opaque
                                                gravity = Gravity.CENTER
                                            }.lparams(wrapContent) {
                                                weight = 1f
                                                width = 0
                                                horizontalMargin = dip(2)
                                            }
                                        }.lparams(wrapContent) {
                                            width = matchParent
                                            topMargin = dip(5)
                                        }
                                    }.lparams(wrapContent) {
                                        // Equal weights with zero width give each plan item half
                                        // of the row.
                                        weight = 1f
                                        width = 0
                                        horizontalMargin = dip(5)
                                    }

                                    list.add(item)

                                    // Taps within one second of a handled tap are ignored. A tap
                                    // stores this item's index and redraws every item's background
                                    // from it.
                                    item.clicks()
                                            .throttleFirst(1, TimeUnit.SECONDS)
                                            .subscribe {
                                                _chargeIndex = index
                                                list.forEachIndexed { index, v ->
                                                    v.backgroundResource = if (_chargeIndex == index) R.drawable.bg_charge_item_on else R.drawable.bg_charge_item_off
                                                }
                                            }
                                }
                            }.lparams(wrapContent) {
                                width = matchParent
                            }

                            val hot = imageView {
                                imageResource = R.mipmap.ic_most_hot
                            }.lparams()

                            // Places the label over the first item once the items have been laid out
                            async(UI) {
                                // The short delay lets the items get their sizes before width and
                                // height are read.
                                delay(10)
                                list.forEachIndexed { index, view ->
                                    if (index == 0) {
                                        hot.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                                            // The label is centered on item 0. For example, an
                                            // item 300 px wide and a label 60 px wide give
                                            // leftMargin 120. The top margin centers the label on
                                            // the item's top edge, dip(20), which matches the
                                            // row's vertical padding.
                                            leftMargin = view.width / 2 - hot.width / 2
                                            topMargin = dip(20) - hot.height / 2
                                        }
                                    }

                                }
                            }
                        }.lparams(width = matchParent)

                        textView {
                            text = "充值¥100元VIP赠送30元话费"
                            textSize = 12f
                            textColor = 0xff407b.opaque
                        }.lparams(wrapContent) {
                            width = matchParent
                            horizontalMargin = dip(15)
                        }

                        textView {
                            text = "确定"
                            textSize = 14f
                            textColor = Color.WHITE
                            gravity = Gravity.CENTER
                            verticalPadding = dip(10)
                            backgroundResource = R.drawable.btn_register_bg_solid
                        }.lparams(wrapContent) {
                            topMargin = dip(10)
                            width = matchParent
                        }.clicks()
                                .throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe {
                                    // The dialog closes before the plan is checked, so an unknown
                                    // index closes it without a request.
                                    dialog?.dismiss()
                                    // Plan 0 maps to 1012 and plan 1 to 1011. Any other value
                                    // returns without calling prePay.
                                    val index = when (_chargeIndex) {
                                        0 -> 1012
                                        1 -> 1011
                                        else -> return@subscribe
                                    }
                                    prePay(index)
                                }

                        linearLayout {
                            textView {
                                text = "查看VIP特权"
                                textSize = 12f
                                textColor = 0xff407b.opaque
                                gravity = Gravity.CENTER_HORIZONTAL
                            }.lparams {
                                width = 0
                                weight = 1f
                            }
                                    .clicks()
                                    .throttleFirst(1, TimeUnit.SECONDS)
                                    .subscribe {
                                        // Opens ChargeActivity with "index" set to 1 and leaves
                                        // this dialog open.
                                        activity!!.startActivity<ChargeActivity>("index" to 1)
                                    }

                            view {
                                backgroundColor = 119.gray.opaque
                            }.lparams(width = 1, height = matchParent)

                            textView {
                                text = "客服电话: 400-000-0000"
                                textSize = 12f
                                textColor = 119.gray.opaque
                                gravity = Gravity.CENTER_HORIZONTAL
                            }.lparams {
                                width = 0
                                weight = 1f
                            }

                        }.lparams {
                            topMargin = dip(10)
                            width = matchParent
                        }
                    }.lparams(wrapContent) {
                        width = matchParent
                    }

                    // This icon is added after the content in the RelativeLayout, so it sits on
                    // top of it in the top-right corner.
                    imageView {
                        imageResource = R.mipmap.ic_close
                    }.lparams {
                        addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        rightMargin = dip(10)
                        topMargin = dip(10)
                    }.clicks()
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe {
                                dialog?.dismiss()
                            }

                }
            }
        }.show()
    }

    /**
     * The index is not sent with the request; it only goes on to PayActivity as "pay_index".
     */
    internal fun prePay(index: Int) {
        // The progress dialog cannot be cancelled by the user, so only the response callback
        // closes it.
        val dialog = activity!!.indeterminateProgressDialog("获取支付信息..") {
            setCancelable(false)
        }
        // The callback holds only a weak reference to the progress dialog and cancels it if it
        // still exists.
        val progress = WeakReference(dialog)

        Http.service
                .prePay(AppUtils.token!!.authorization, Constants.CHANNEL)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer<PrePayResp, Throwable> { prePayResp, throwable ->

                    progress.get()?.cancel()

                    // On a network error the user gets a toast and no payment screen opens.
                    if (throwable != null) {
                        error { "支付失败: $throwable" }
                        Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show()
                        return@BiConsumer
                    }


                    // A successful response with payEnabled false is also treated as a failure.
                    if (!prePayResp.payEnabled) {
                        Toast.makeText(activity, "服务器异常,暂时无法进行支付", Toast.LENGTH_SHORT).show()
                        error { "无法支付, $prePayResp" }
                        return@BiConsumer
                    }

                    // The server's charged list, payment info and channels are passed to
                    // PayActivity together with the chosen plan code.
                    activity!!.startActivity<PayActivity>(
                            "pay_index" to index,
                            "charged_list" to prePayResp.chargedList,
                            "pay_info_list" to prePayResp.payInfo,
                            "pay_channel_list" to prePayResp.payChannels
                    )
                }).let(_disposables::add)
    }
}
