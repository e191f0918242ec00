/*
 * Shows a paged list of moments fetched with the user's token, and lets the user open or buy each
 * moment's video. onCreateView wires the UI's refresh, load-more and buy callbacks, and
 * onActivityCreated clears the list and runs the first refresh. Both refresh and loadMore go
 * through loadData. It requests from offset momentList.size on an IO thread, saves users and
 * moments to the repositories on the main thread, and passes the result back. A successful
 * purchase sets isDirty, so onStart redraws the list the next time the fragment starts.
 */
package com.pa.pianai.app.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.Toast

import com.pa.pianai.app.activity.VideoActivity
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Moment
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.model.repository.MomentRepository
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.ui.PrivateFragmentUI
import com.pa.pianai.utils.AppUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.warn

class PrivateFragment : BaseFragment(), AnkoLogger {

    private val _ui by lazy { PrivateFragmentUI() }
    val momentList = ArrayList<Moment>()
    var isDirty = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Clearing the list first makes loadData request offset 0, so a pull-to-refresh starts
        // from the top instead of after the items already held.
        _ui.onRefresh { momentList.clear(); refresh() }
        _ui.onLoadMore { loadMore() }
        _ui.onBuy { buy(it) }
        // A fresh context each time: the view is built again when the page comes back (tab switch).
        return _ui.createView(AnkoContext.create(activity!!, this))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The list is emptied before the first load for the same reason: the offset sent to the
        // server is the list size.
        momentList.clear()
        refresh()
    }

    override fun onStart() {
        super.onStart()
        // isDirty is set only by a successful purchase. The list is redrawn once and the flag is
        // reset.
        if (isDirty) {
            isDirty = false
            _ui.notifyDataSetChanged()
        }
    }

    private fun refresh() {
        // The callback reaches the UI through a weak reference, so a UI that has already been
        // collected is skipped.
        val uiRef = WeakReference(_ui)
        loadData(
                onSuccess = { list ->
                    momentList.clear()
                    momentList.addAll(list)
                    uiRef.get()?.apply {
                        finishRefreshing()
                        isLoadMoreEnable = true
                        notifyDataSetChanged()
                    }
                },
                onError = {
                    warn { it.toString() }
                    toast("加载信息失败,请重试")
                }
        )
    }

    private fun loadMore() {
        val uiRef = WeakReference(_ui)
        // An empty page switches load-more off. Otherwise the page is appended; for example, 20
        // items plus a page of 20 makes the next request start at 40.
        loadData(
                onSuccess = { list ->
                    if (list.isEmpty()) uiRef.get()?.isLoadMoreEnable = false
                    else momentList.addAll(list)
                    uiRef.get()?.apply {
                        isLoadingMore = false
                        notifyDataSetChanged()
                    }
                },
                onError = {
                    warn { it.toString() }
                    toast("加载信息失败,请重试")
                }
        )
    }

    private fun loadData(onSuccess: (List<Moment>) -> Unit, onError: (Throwable) -> Unit) {
        // Without a token no request is made and only a toast is shown.
        AppUtils.token?.let {
            // The offset is the current list size: 0 after a refresh, and the count of items
            // already held for load-more.
            Http.service.moments(it.authorization, momentList.size)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { list, e ->
                        if (e != null) {
                            // This stops the refresh and load-more spinners for both refresh and
                            // loadMore failures before the caller's error handler runs.
                            _ui.finishRefreshing()
                            _ui.isLoadingMore = false
                            onError(e)
                            return@subscribe
                        }
                        // update the stored users and moments with the fetched data
                        val moments = list.mapNotNull { moment ->
                            UserRepository.updateOrCreate(moment.user) { local, remote ->
                                local.copy(
                                        name = remote.name,
                                        avatar = remote.avatar,
                                        age = remote.age
                                )
                            }
                            // mapNotNull drops any moment for which
                            // MomentRepository.updateOrCreate gives null. The repository results,
                            // not the raw server list, go to onSuccess.
                            MomentRepository.updateOrCreate(moment)
                        }
                        onSuccess(moments)
                    }.let(_disposables::add)
        } ?: toast("用户身份验证异常,请重新登录")
    }

    private fun buy(moment: Moment) {
        AppUtils.me?.let {
            // whether the video can be played without buying it
            val owned = when (it.gender) {
                // Males can watch if they own the moment, it costs 0, or vipState is above 1.
                // Females can watch if authState is above 1. Either gender can always watch their
                // own moment.
                Gender.Male -> moment.isOwn || moment.cost == 0 || it.vipState > 1
                Gender.Female -> it.authState > 1
            } || it.id == moment.user.id

            if (owned) {
                activity!!.startActivity<VideoActivity>("video" to moment.video.url)
            } else {
                // The non-cancelable dialog keeps the user on this screen until the purchase call
                // returns.
                val loading = activity!!.indeterminateProgressDialog("视频获取中..") {
                    setCancelable(false)
                }
                val loadingRef = WeakReference(loading)
                Http.service.buyMoment(AppUtils.token!!.authorization, moment.id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { user, e ->
                            loadingRef.get()?.dismiss()
                            // The dialog is dismissed before either outcome is handled.
                            if (e != null) {
                                toast("购买视频失败")
                                error { "购买视频失败: $e" }
                            } else {
                                // The local moment is marked as owned and its lollipop count grows
                                // by the cost. isDirty lets onStart redraw this change.
                                moment.isOwn = true
                                moment.lollipop += moment.cost
                                isDirty = true
                                // The user's lollipop balance is replaced with the value the
                                // server returned.
                                AppUtils.me = AppUtils.me?.copy(lollipop = user.lollipop)
                                activity!!.startActivity<VideoActivity>("video" to moment.video.url)
                            }
                        }.let(_disposables::add)
            }
        }
    }
}
