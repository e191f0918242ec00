/*
 * Shows a paged list of photos for the signed-in user, using the current list size as the server
 * offset for each request. Pull-to-refresh and the first start clear the list and load from offset
 * zero, while load-more appends the next page and turns itself off once a page comes back empty.
 * Each response is handled on the main thread: each photo's user and the photo itself are written
 * through the repositories before the stored photos reach the success callback. Failures and a
 * missing token stop the UI's refresh indicator before any message is shown.
 */
package com.pa.pianai.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Photo
import com.pa.pianai.model.repository.PhotoRepository
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.ui.RecentFragmentUI
import com.pa.pianai.utils.AppUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.warn

class RecentFragment : BaseFragment(), AnkoLogger {

    /**
     * Its size is the offset sent with every request, so it must be emptied before a refresh to
     * fetch from the start.
     */
    val photoList:ArrayList<Photo> = ArrayList()

    /**
     * Whoever sets this gets one notifyDataSetChanged on the next onStart, after which it is
     * reset.
     */
    var isDirty = false

    private val _ui: RecentFragmentUI by lazy { RecentFragmentUI() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        _ui.onRefresh {
            // Clearing first makes photoList.size zero, so the request asks for offset 0.
            photoList.clear()
            refresh()
        }
        _ui.onLoadMore {
            loadMore()
        }
        // A fresh context each time: the view is built again when the page comes back (tab switch).
        return _ui.createView(AnkoContext.create(activity!!, this, false))
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Same as a pull-to-refresh: the first page is always fetched from offset 0.
        photoList.clear()
        refresh()
    }

    override fun onStart() {
        super.onStart()
        if (isDirty) {
            isDirty = false
            _ui.notifyDataSetChanged()
        }
    }

    private fun refresh() {
        // The callback holds the UI only weakly, so a response arriving after the UI is gone
        // updates the list but touches no views.
        val reference = WeakReference<RecentFragmentUI>(this._ui)
        loadData {
            // Replacing rather than appending keeps the list equal to the first page, even if
            // entries were added while the request ran.
            photoList.clear()
            photoList.addAll(it)

            reference.get()?.let {
                it.finishRefreshing()
                it.isLoadMoreEnable = true
                it.notifyDataSetChanged()
            }
        }
    }

    private fun loadMore() {
        val reference = WeakReference<RecentFragmentUI>(this._ui)
        loadData {
            // For example, with 20 photos loaded the request uses offset 20; an empty reply
            // disables load-more and leaves the list unchanged.
            if (it.isEmpty()) {
                reference.get()?.isLoadMoreEnable = false
            } else {
                photoList.addAll(it)
            }
            reference.get()?.let {
                it.isLoadingMore = false
                it.notifyDataSetChanged()
            }
        }

    }

    private fun loadData(onSuccess: (List<Photo>) -> Unit) {
        loadData(onSuccess, onError = {
            warn(it.toString())
            toast("加载信息失败,请重试")
        })
    }

    private fun loadData(onSuccess: (List<Photo>) -> Unit, onError: (Throwable) -> Unit) {
        val jwt = AppUtils.token
        if (jwt != null) {
            Http.service.photos(jwt.authorization, photoList.size)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : BiConsumer<List<Photo>, Throwable> {
                        // With this consumer exactly one of the two arguments is set, so a null
                        // error means the list is present.
                        override fun accept(t1: List<Photo>?, t2: Throwable?) {
                            if (t2 == null) {
                                val photos = ArrayList<Photo>()
                                t1!!.forEach {
                                    if (it.user != null) {
                                        // Keep the local user, refreshing only name, avatar and age from the server
                                        UserRepository.updateOrCreate(it.user!!, { old, new ->
                                            old.copy(name = new.name, avatar = new.avatar, age = new.age)
                                        })
                                    }
                                    // Only photos the repository returns are kept, so the list
                                    // handed on can be shorter than the server's page.
                                    PhotoRepository.updateOrCreate(it)?.let {
                                        photos.add(it)
                                    }
                                }
                                onSuccess.invoke(photos)
                            } else {
                                // Both indicators are stopped here, before the error handler,
                                // whichever request failed.
                                _ui.finishRefreshing()
                                _ui.isLoadingMore = false
                                onError.invoke(t2)
                            }
                        }
                    }).let(_disposables::add)
        } else {
            // Without a token no request is made and only the refresh indicator is stopped.
            toast("用户身份验证异常,请重新登录")
            _ui.finishRefreshing()
        }
    }
}
