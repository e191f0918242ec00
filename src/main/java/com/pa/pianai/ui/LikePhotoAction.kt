/*
 * Handles a like tap on a photo optimistically. It marks the photo liked, bumps its count in
 * memory and refreshes the whole list, then sends the like request on an IO thread. A failed
 * request is only logged under the fragment's tag, and the local change stays as it is.
 */
package com.pa.pianai.ui

import android.util.Log

import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Photo
import com.pa.pianai.ui.adapter.PhotoRecyclerAdapter
import com.pa.pianai.utils.AppUtils

import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.AnkoContext

internal class LikePhotoAction(
    private val adapter: PhotoRecyclerAdapter,
    private val context: AnkoContext<*>,
    private val fragment: RecentFragmentUI,
    private val uiContext: AnkoContext<*>
) : (Photo) -> Unit {
    override fun invoke(photo: Photo) {
        // Photos already liked are ignored, so repeated taps never send a second request or count
        // twice.
        if (!photo.isLiked) {
            // Update the list right away, the request runs in the background
            photo.isLiked = true
            photo.likes = photo.likes.plus(1)

            adapter.notifyDataSetChanged()

            Http.service
                .likePhoto(AppUtils.token!!.authorization, photo.id)
                .subscribeOn(Schedulers.io())
                .subscribe(BiConsumer<Photo, Throwable> { _, e ->
                    if (e != null) {
                        val loggerTag = fragment.loggerTag
                        if (Log.isLoggable(loggerTag, Log.ERROR)) {
                            Log.e(loggerTag, "照片点赞异常:$e")
                        }
                    }
                })
        }
    }
}
