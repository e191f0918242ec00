/*
 * Likes a moment ahead of the server: the flag and count change and the list redraws before the
 * request is sent on the io scheduler. A tap on an already liked moment does nothing.
 */
package com.pa.pianai.ui

import android.util.Log
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Moment
import com.pa.pianai.ui.adapter.MomentRecyclerAdapter
import com.pa.pianai.utils.AppUtils
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.AnkoContext

internal class CreateViewMomentLikeListener(
    private val adapter: MomentRecyclerAdapter,
    private val context: AnkoContext<*>,
    private val fragment: PrivateFragmentUI,
    private val uiContext: AnkoContext<*>
) : (Moment) -> Unit {
    override fun invoke(moment: Moment) {
        if (!moment.isLiked) {
            moment.isLiked = true
            moment.likes++
            adapter.notifyDataSetChanged()
            // A failed request is only logged, and isLiked and likes stay changed; token!! throws
            // if no token is set.
            Http.service.likeMoment(AppUtils.token!!.authorization, moment.id).subscribeOn(Schedulers.io())
                .subscribe(BiConsumer { any, throwable ->
                    if (throwable != null && Log.isLoggable(fragment.loggerTag, Log.ERROR))
                        Log.e(fragment.loggerTag, "动态点赞异常:$throwable")
                })
        }
    }
}
