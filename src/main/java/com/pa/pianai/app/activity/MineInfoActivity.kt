/*
 * Lets the user edit profile fields and pick a new avatar, then saves both through the HTTP
 * service. A picked image's path arrives in onActivityResult and is held in _cachedAvatarPath
 * until saving, while infoMap collects field values. On save, the profile request runs first; if
 * an avatar was picked, its upload is chained after it with flatMap. The resulting user replaces
 * AppUtils.me and the screen closes. Requests run on the io scheduler, and results are handled on
 * the main thread behind a non-cancelable progress dialog.
 */
package com.pa.pianai.app.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.luck.picture.lib.PictureSelector
import com.pa.pianai.http.Http
import com.pa.pianai.ui.MineInfoActivityUI
import com.pa.pianai.utils.AppUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.lang.ref.WeakReference
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.setContentView

class MineInfoActivity : BaseActivity(), AnkoLogger {
    /**
     * Field values sent as-is to the profile endpoint; when empty and no avatar is picked, saving
     * just closes the screen.
     */
    val infoMap = hashMapOf<String, String>()
    private val _ui by lazy { MineInfoActivityUI() }
    /**
     * Local path of the last picked image; nothing is uploaded until onSave.
     */
    private var _cachedAvatarPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _ui.save { onSave() }
        _ui.setContentView(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves the cached path and the avatar preview unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                UPLOAD_AVATAR_REQUEST -> {
                    val selectList = PictureSelector.obtainMultipleResult(data)
                    selectList.firstOrNull()?.let {
                        // Prefers the compressed file, then the cropped one, then the original; an
                        // image both compressed and cut uses compressPath.
                        val avatarPath = when {
                            it.isCompressed -> it.compressPath
                            it.isCut -> it.cutPath
                            else -> it.path
                        }
                        _cachedAvatarPath = avatarPath
                        _ui.refreshAvatar(Uri.fromFile(File(avatarPath)))
                    }
                }
            }
        }
    }

    private fun uploadAvatar(path: String, onSuccess: () -> Unit) {
        val indicatingDialog = indeterminateProgressDialog("头像上传中..") { setCancelable(false) }
        // Held weakly so the async callback does not keep the dialog, and the activity it belongs
        // to, strongly reachable.
        val dialogRef = WeakReference(indicatingDialog)
        val file = File(path)
        val requestFile: RequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val part = MultipartBody.Part.createFormData("avatar", file.name, requestFile)
        Http.service.uploadAvatar(AppUtils.token!!.authorization, part)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { user, throwable ->
                    dialogRef.get()?.dismiss()
                    if (throwable != null) {
                        error(throwable.toString())
                        Toast.makeText(this, "头像上传失败,请重试", Toast.LENGTH_SHORT).show()
                    } else {
                        // Only the avatar field of the cached user changes; if AppUtils.me is null
                        // it stays null.
                        AppUtils.me = AppUtils.me?.copy(avatar = user.avatar)
                    }
                }
    }

    private fun onSave() {
        // This toast is only a notice; saving continues below.
        if (AppUtils.me?.avatar == null && _cachedAvatarPath.isNullOrEmpty()) {
            Toast.makeText(this, "您尚未上传头像", Toast.LENGTH_SHORT).show()
        }
        if (infoMap.isEmpty() && _cachedAvatarPath.isNullOrEmpty()) {
            finish()
            return
        }
        val indicatingDialog = indeterminateProgressDialog("资料修改中..") { setCancelable(false) }
        val dialogRef = WeakReference(indicatingDialog)
        var api = Http.service.me(AppUtils.token!!.authorization, infoMap).subscribeOn(Schedulers.io())
        if (_cachedAvatarPath != null) {
            val file = File(_cachedAvatarPath!!)
            val requestFile: RequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            val part = MultipartBody.Part.createFormData("avatar", file.name, requestFile)
            // The upload starts only after the profile request succeeds, and the emitted user is
            // the upload's response. An error from either request goes to the error branch.
            api = api.flatMap { Http.service.uploadAvatar(AppUtils.token!!.authorization, part) }
        }
        api.observeOn(AndroidSchedulers.mainThread()).subscribe { user, error ->
            dialogRef.get()?.dismiss()
            if (error != null) {
                // Qualified because the lambda parameter named error shadows AnkoLogger's error
                // function.
                this@MineInfoActivity.error(error.toString())
                Toast.makeText(this, "资料上传失败", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "资料上传成功", Toast.LENGTH_SHORT).show()
                // Replaces the whole cached user with the server's response.
                AppUtils.me = user
                finish()
            }
        }
    }

    companion object {
        /**
         * Matched in onActivityResult; the private setter keeps other classes from changing it.
         */
        var UPLOAD_AVATAR_REQUEST = 301
            private set
    }
}
