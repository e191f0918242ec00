/*
 * Optimistically likes a moment: it flips the local flag, bumps the count and refreshes the
 * adapter, then sends the like request on the IO scheduler. A failed request is only logged, and
 * the local change stays.
 */
package com.pa.pianai.ui

import android.util.Log
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Moment
import com.pa.pianai.ui.adapter.MomentRecyclerAdapter
import com.pa.pianai.utils.AppUtils
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.AnkoContext

class MomentLikeAction(private val adapter: MomentRecyclerAdapter,
                       private val ankoContext: AnkoContext<*>,
                       private val ui: PersonalMomentFragmentUI) : (Moment) -> Unit {
    override fun invoke(it: Moment) {
        // Already-liked moments are ignored, so repeated taps send no further requests.
        if (!it.isLiked) {
            it.isLiked = true
            it.likes += 1
            adapter.notifyDataSetChanged()
            // The !! throws if no token is stored, after the local state has already changed.
            Http.service.likeMoment(AppUtils.token!!.authorization, it.id)
                    .subscribeOn(Schedulers.io())
                    .subscribe { _, error ->
                        if (error != null) {
                            val loggerTag = ui.loggerTag
                            if (Log.isLoggable(loggerTag, Log.ERROR)) {
                                Log.e(loggerTag, "动态点赞异常:$error")
                            }
                        }
                    }
        }
    }
}
