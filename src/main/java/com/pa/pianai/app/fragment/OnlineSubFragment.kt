/*
 * Shows a paged list of users fetched from Http.service.online, merging each fetched user into
 * UserRepository and keeping the result in userList. The callbacks are wired in onCreateView, and
 * onActivityCreated starts the first refresh. A refresh replaces the list from offset 0, while a
 * load more appends from the current size. Both go through one loadData path, which sets the UI's
 * loading flags and adds its subscription to _disposables.
 */
package com.pa.pianai.app.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.ui.OnlineSubFragmentUI
import com.pa.pianai.utils.AppUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.toast
import org.jetbrains.anko.warn

class OnlineSubFragment : BaseFragment(), AnkoLogger {
    val userList = ArrayList<User>()
    private var _isLoading = false
    private val _ui by lazy {
        OnlineSubFragmentUI()
    }

    /**
     * The callbacks are set on the UI object before each createView, so every rebuilt view calls
     * the same refresh and loadMore.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _ui.apply {
            onRefresh { refresh() }
            onLoadMore { loadMore() }
        }
        // A fresh context each time: the view is built again when the page comes back (tab switch).
        return _ui.createView(AnkoContext.create(activity!!, this, false))
    }

    /**
     * The first load waits until the activity exists, because failures and a missing token reach
     * it through activity!! to show a toast.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        refresh()
    }

    private fun refresh() {
        val reference = WeakReference(_ui)
        loadData(
                offset = 0,
                onSuccess = {
                    userList.clear()
                    userList.addAll(it)
                    reference.get()?.run {
                        finishRefreshing()
                        // This turns load more back on, because an earlier empty page may have
                        // switched it off.
                        isLoadMoreEnable = true
                        notifyDataSetChanged()
                    }
                }
        )
    }

    private fun loadMore() {
        val reference = WeakReference(_ui)
        loadData(
                onSuccess = {
                    if (it.isEmpty()) {
                        reference.get()?.isLoadMoreEnable = false
                    } else {
                        userList.addAll(it)
                    }
                    reference.get()?.run {
                        isLoadingMore = false
                        notifyDataSetChanged()
                    }
                }
        )
    }

    /**
     * The default offset is read at each call, so with 40 users held a load more asks from 40.
     */
    private fun loadData(onSuccess: (List<User>) -> Unit, offset: Int = userList.size) {
        loadData(
                offset = offset,
                onSuccess = onSuccess,
                onError = {
                    warn(it)
                    activity!!.toast("加载信息失败,请重试")
                }
        )
    }

    /**
     * Without a token nothing is requested and no callback runs, so the UI's loading flags are
     * left as they were.
     */
    private fun loadData(offset: Int, onSuccess: (List<User>) -> Unit, onError: (Throwable) -> Unit) {
        val token = AppUtils.token
        if (token != null) {
            // A load more asks from the count already held, e.g. with 20 users loaded from 20; a
            // refresh from 0.
            Http.service.online(token.authorization, offset)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        // Exactly one of list and e is set. Results are handled on the main
                        // thread, which allows them to touch the UI and userList.
                        list, e ->
                        if (e != null) {
                            // Stops the refresh and load-more indicators on any failure.
                            _ui.finishRefreshing()
                            _ui.isLoadingMore = false
                            onError(e)
                            return@subscribe
                        }
                        onSuccess(
                                list.map {
                                    // Each remote user updates its local record's name, avatar,
                                    // gender, age and residence, keeping its other fields, and the
                                    // merged users reach onSuccess in the server's order.
                                    UserRepository.updateOrCreate(it) { local, remote ->
                                        local.copy(
                                                name = remote.name,
                                                avatar = remote.avatar,
                                                gender = remote.gender,
                                                age = remote.age,
                                                residence = remote.residence
                                        )
                                    }
                                }
                        )
                    }.let(_disposables::add)
        } else {
            activity!!.toast("用户身份验证异常,请重新登录")
        }
    }
}
