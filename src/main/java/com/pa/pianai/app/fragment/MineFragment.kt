/*
 * Shows the current user's profile from AppUtils.me through an Anko UI that is built once and
 * redrawn as that profile changes. onStart draws the profile and wires the bar items. A picked
 * image comes back through onActivityResult, which chooses one file path. It hands that path to
 * uploadAvatar or uploadCover, which posts it on an IO thread, then on the main thread updates
 * AppUtils.me and redraws, or shows an error toast.
 */
package com.pa.pianai.app.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.luck.picture.lib.PictureSelector
import com.pa.pianai.app.activity.GalleryActivity
import com.pa.pianai.app.activity.MomentsActivity
import com.pa.pianai.http.Http
import com.pa.pianai.ui.MineFragmentUI
import com.pa.pianai.utils.AppUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.lang.ref.WeakReference

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.support.v4.indeterminateProgressDialog
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.toast

class MineFragment : BaseFragment(), AnkoLogger {
    /**
     * Request codes compared against requestCode in onActivityResult to tell an avatar pick from a
     * cover pick.
     */
    val UPLOAD_AVATAR_REQUEST = 301
    val UPLOAD_COVER_REQUEST = 302
    val PERMISSION_AVATAR_REQUEST = 401
    val PERMISSION_COVER_REQUEST = 402

    private val _ui by lazy { MineFragmentUI() }
    private val _ankoContext by lazy { AnkoContext.create(activity!!, this) }

    /**
     * AnkoContext.view throws IllegalStateException until a view has been set, so the first call
     * builds the UI and later calls return that same view instead of rebuilding it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view: View? = null
        try {
            view = _ankoContext.view
        } catch (e: IllegalStateException) {
            view = _ui.createView(_ankoContext)
        }
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result other than RESULT_OK, such as a cancelled pick, is ignored, and only the
        // first selected image is used.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == UPLOAD_AVATAR_REQUEST) {
                val list = PictureSelector.obtainMultipleResult(data)
                list.firstOrNull()?.run {
                    // The compressed file wins, then the cropped file, then the original, so a
                    // result that is both compressed and cropped uploads compressPath.
                    uploadAvatar(when {
                        isCompressed -> compressPath!!
                        isCut -> cutPath!!
                        else -> path
                    })
                }
            } else if (requestCode == UPLOAD_COVER_REQUEST) {
                val list = PictureSelector.obtainMultipleResult(data)
                list.firstOrNull()?.run {
                    uploadCover(when {
                        isCompressed -> compressPath!!
                        isCut -> cutPath!!
                        else -> path
                    })
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The profile is redrawn on every start, so changes made while the fragment was stopped
        // show up; with no cached profile the UI is left as it was.
        AppUtils.me?.run { _ui.apply(this) }

        _ui.onBarItemClick = {
            when (it) {
                "照片" -> AppUtils.me?.id?.run {
                    startActivity<GalleryActivity>("user_id" to this)
                }
                "动态" -> startActivity<MomentsActivity>("user_id" to (AppUtils.me?.id ?: -1))
            }
        }
    }

    private fun uploadAvatar(path: String) {
        // The dialog and UI are held weakly so the pending request keeps neither alive, and a step
        // is skipped if its target is gone by the callback. The dialog can't be cancelled, so the
        // user waits for the result.
        val progressRef = WeakReference(indeterminateProgressDialog("头像上传中..") {
            setCancelable(false)
        })
        val uiRef = WeakReference(_ui)

        val file = File(path)
        val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        // AppUtils.token must be set, or the !! throws before any request is made. The
        // subscription is added to _disposables.
        Http.service.uploadAvatar(AppUtils.token!!.authorization, MultipartBody.Part
                .createFormData("avatar", file.name, requestBody))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer { t1, t2 ->
                    progressRef.get()?.dismiss()
                    // The callback gets either the response or the error; on error the cached
                    // profile is left untouched.
                    if (t2 != null) {
                        if (Log.isLoggable(loggerTag, Log.ERROR)) {
                            Log.e(loggerTag, t2.toString())
                        }
                        toast("头像上传失败,请重试")
                        return@BiConsumer
                    }

                    // Only the avatar field changes; the cached profile is replaced and then
                    // redrawn. With no cached profile there is nothing to update.
                    AppUtils.me = AppUtils.me?.copy(avatar = t1.avatar)
                    AppUtils.me?.run { uiRef.get()?.apply(this) }
                }).let(_disposables::add)
    }

    /**
     * Follows the same flow as uploadAvatar, using the cover form field and the cover value of the
     * response.
     */
    private fun uploadCover(path: String) {
        val progressRef = WeakReference(indeterminateProgressDialog("封面上传中..") {
            setCancelable(false)
        })
        val uiRef = WeakReference(_ui)

        val file = File(path)
        val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        Http.service.uploadCover(AppUtils.token!!.authorization, MultipartBody.Part
                .createFormData("cover", file.name, requestBody))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer { t1, t2 ->
                    progressRef.get()?.dismiss()
                    if (t2 != null) {
                        if (Log.isLoggable(loggerTag, Log.ERROR)) {
                            Log.e(loggerTag, t2.toString())
                        }
                        toast("封面上传失败,请重试")
                        return@BiConsumer
                    }

                    AppUtils.me = AppUtils.me?.copy(cover = t1.cover)
                    AppUtils.me?.run { uiRef.get()?.apply(this) }
                }).let(_disposables::add)
    }
}
