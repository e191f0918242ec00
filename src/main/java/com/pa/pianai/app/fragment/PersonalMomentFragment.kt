/*
 * Shows one user's moments, first from MomentRepository's cache and then from a network fetch
 * keyed on the "user_id" argument. Fetches run on the io scheduler and deliver on the main thread,
 * and each subscription is added to _disposables. Callbacks reach the UI object through a
 * WeakReference. The UI's refresh and buy events call refresh and buy. A paid purchase updates the
 * moment and the current user's lollipop balance, sets _isDirty so that onStart redraws the list,
 * and opens VideoActivity.
 */
package com.pa.pianai.app.fragment

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.pa.pianai.app.activity.VideoActivity
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Moment
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.model.repository.MomentRepository
import com.pa.pianai.ui.PersonalMomentFragmentUI
import com.pa.pianai.utils.AppUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.support.v4.startActivity

class PersonalMomentFragment : BaseFragment(), AnkoLogger {
    private val _ui by lazy { PersonalMomentFragmentUI() }
    /**
     * This is rebuilt on every access, and activity!! throws if the fragment is not attached.
     */
    private val _ankoContext get() = AnkoContext.create(activity!!, this)

    private var _userId = 0
    /**
     * This is set after a purchase because VideoActivity opens right away, so the redraw waits for
     * the fragment's next start.
     */
    private var _isDirty = false

    val momentList = ArrayList<Moment>()

    /**
     * This rebuilds momentList from the cache only; a null or empty cache leaves the list empty.
     */
    fun notifyDataSetChanged() {
        this.momentList.clear()
        MomentRepository.getByUserId(_userId)?.let {
            if (!it.isEmpty())
                this.momentList.addAll(it)
        }

        _ui.notifyDataSetChanged()
    }

    /* Fragment */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _ui.onRefresh { refresh() }
        _ui.onBuy { buy(it) }
        return _ui.createView(_ankoContext)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A missing argument gives 0, which loadData rejects through onError without calling the
        // server.
        _userId = arguments?.getInt("user_id", 0) ?: 0

        // load cache momentList if existed
        MomentRepository.getByUserId(_userId)?.let {
            // A cached empty list is skipped, so momentList keeps its current contents.
            if (!it.isEmpty()) {
                this.momentList.clear()
                this.momentList.addAll(it)
                _ui.notifyDataSetChanged()
            }
        }

        this.refresh()
    }

    override fun onStart() {
        super.onStart()
        if (_isDirty) {
            // The flag is cleared before redrawing, so one purchase causes one redraw.
            _isDirty = false
            _ui.notifyDataSetChanged()
        }
    }

    /* end Fragment */

    private fun refresh() {
        // If the UI is gone when the response arrives, momentList is still replaced but the UI
        // calls are skipped.
        val uiRef = WeakReference<PersonalMomentFragmentUI>(_ui)
        this.loadData(
            onSuccess = {
                this.momentList.clear()
                this.momentList.addAll(it)
                uiRef.get()?.let {
                    it.finishRefreshing()
                    it.isLoadMoreEnable = true
                    it.notifyDataSetChanged()
                }
            },
            onError = {
                if (Log.isLoggable(loggerTag, Log.WARN))
                    Log.w(loggerTag, "$it")
                Toast.makeText(activity, "动态列表获取异常", Toast.LENGTH_SHORT).show()
                uiRef.get()?.let { it.finishRefreshing(); it.isLoadMoreEnable = true; }
            }
        )
    }

    private fun loadMore() {
        val uiRef = WeakReference<PersonalMomentFragmentUI>(_ui)
        // An empty page turns load-more off, and a non-empty page is appended. A failure goes
        // through the toast-only overload and leaves isLoadingMore unchanged.
        this.loadData(onSuccess = {
            if (it.isEmpty())
                uiRef.get()?.isLoadMoreEnable = false
            else
                this.momentList.addAll(it)

            uiRef.get()?.let { it.isLoadingMore = false; it.notifyDataSetChanged(); }

        })
    }

    private fun loadData(onSuccess: (moments: List<Moment>) -> Unit) {
        this.loadData(
            onSuccess = onSuccess,
            onError = {
                if (Log.isLoggable(loggerTag, Log.WARN))
                    Log.w(loggerTag, "$it")
                Toast.makeText(activity, "动态列表获取异常", Toast.LENGTH_SHORT).show()
            }
        )
    }

    private fun loadData(onSuccess: (List<Moment>) -> Unit, onError: (Throwable) -> Unit) {
        // Ids of 0 or less fail at once on the caller's thread with a RuntimeException passed to
        // onError.
        if (_userId > 0) {
            // AppUtils.token!! throws if no token is stored.
            Http.service.getMomentsByUser(token = AppUtils.token!!.authorization, id = _userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { momentList, e ->
                    if (e != null) {
                        // On error this returns early, so onSuccess never runs for a failed call.
                        onError(e)
                        return@subscribe
                    }
                    onSuccess(momentList)
                }.let(_disposables::add)
        } else {
            onError(RuntimeException("用户信息异常"))
        }
    }

    private fun buy(moment: Moment) {
        val me = AppUtils.me ?: return
        // Males watch free if they own the moment, if it costs 0, or if vipState is above 1.
        // Females watch free only if authState is above 1, and their branch ignores cost and
        // isOwn. For example, a female with authState 1 buys another user's moment even when its
        // cost is 0.
        var isFree = when (me.gender) {
            Gender.Male -> moment.isOwn || moment.cost == 0 || me.vipState > 1
            Gender.Female -> me.authState > 1
        }
        val owner = moment.user
        if (isFree || me.id == owner.id) {
            startActivity<VideoActivity>("video" to moment.video.url)
        } else {
            // The dialog cannot be cancelled, so it stays until the response arrives. It is held
            // weakly and dismissed at the start of either outcome.
            val progressRef = WeakReference<ProgressDialog>(
                activity!!.indeterminateProgressDialog("视频获取中..") {
                    setCancelable(false)
                }
            )
            Http.service.buyMoment(token = AppUtils.token!!.authorization, id = moment.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { user, e ->
                    progressRef.get()?.dismiss()
                    if (e != null) {
                        Toast.makeText(activity, "获取视频失败", Toast.LENGTH_SHORT).show()
                        if (Log.isLoggable(loggerTag, Log.ERROR))
                            Log.e(loggerTag, "购买视频失败: $e")
                        return@subscribe
                    }

                    // 走到这里说明视频购买成功
                    moment.isOwn = true
                    // The moment is changed in place, so its row in momentList shows the new state
                    // on the next redraw.
                    moment.lollipop += moment.cost
                    _isDirty = true
                    // The new balance comes from the returned user; copy keeps the other fields,
                    // and a null me stays null.
                    AppUtils.me = AppUtils.me?.copy(lollipop = user.lollipop)
                    val video = moment.video
                    startActivity<VideoActivity>("video" to video.url)
                }.let(_disposables::add)
        }
    }
}
