/*
 * Collects an identity-verification form (name, gender, age, mobile, SMS code and a photo) and
 * submits it. The lazily built UI object in _ui supplies the field values and two callbacks.
 * Sending a code checks the mobile, calls bindMobile and runs a 60-second resend countdown, while
 * saving runs upload. The photo path arrives through onActivityResult from the picture selector
 * and is stored on _ui.photoUri, which upload requires before it builds a multipart request. On
 * success the cached user in AppUtils.me gets the returned auth state and mobile, and the screen
 * closes.
 */
package com.pa.pianai.app.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.gson.GsonBuilder
import com.luck.picture.lib.PictureSelector
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.Resp
import com.pa.pianai.ui.AuthInfoActivityUI
import com.pa.pianai.utils.AppUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.toast
import retrofit2.HttpException

class AuthInfoActivity : BaseActivity(), AnkoLogger {

    /**
     * Request codes matched in onActivityResult; only the photo code changes UI state.
     */
    val PERMISSION_PHOTO_REQUEST = 401
    val PERMISSION_VIDEO_REQUEST = 402

    internal val _ui by lazy { AuthInfoActivityUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _ui.setContentView(this)
        _ui.onSendVCode {
            // Accepts exactly 11 digits starting with 1, e.g. 13812345678; anything else stops
            // before any request is made.
            val pattern = "^1\\d{10}$".toPattern()
            val mobile = _ui.mobile
            if (!pattern.matcher(mobile).matches()) {
                toast("手机号码输入有误")
                return@onSendVCode
            }

            // Disabled before the request so repeated taps cannot send twice; the error callback
            // and the end of the countdown both re-enable it.
            _ui.isSendVCodeEnabled = false
            Http.service.bindMobile(AppUtils.token!!.authorization, mobile)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { response ->
                                toast("验证码已发送")
                                val limit = 60.toLong()
                                _ui.sendVCodeText = "重新获取(${limit}s)"
                                // interval emits 0, 1, 2 and so on once a second on a background
                                // scheduler, hence observeOn, and take(60) stops after the 60th
                                // value.
                                Observable.interval(1, TimeUnit.SECONDS)
                                        .take(limit)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe{
                                            // it runs 0..59, so remain runs 59..0: the first tick,
                                            // one second after sending, shows 59s, and tick it=59
                                            // gives 0, which restores the button and its label.
                                            val remain = limit - it -1
                                            if (remain > 0) {
                                                _ui.sendVCodeText = "重新获取(${remain}s)"
                                            } else {
                                                _ui.isSendVCodeEnabled = true
                                                _ui.sendVCodeText = "获取验证码"
                                            }
                                        }
                            },
                            { e ->
                                _ui.isSendVCodeEnabled = true
                                toast("获取验证码失败")
                            })
        }
        _ui.onSave {
            upload()
        }
    }

    /**
     * 图片选择回调：取所选第一张图片（压缩/裁剪/原图）的地址
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PERMISSION_PHOTO_REQUEST) {
                val selectList = PictureSelector.obtainMultipleResult(data)
                selectList.firstOrNull()?.apply {
                    // Prefers the compressed file, then the cropped one, then the original.
                    val mediaPath = when {
                        isCompressed -> compressPath
                        isCut -> cutPath
                        else -> path
                    }
                    // Stored as a file URI; upload later turns its path back into a File.
                    _ui.photoUri = Uri.parse("file://${mediaPath}")
                }
            } else if (requestCode == PERMISSION_VIDEO_REQUEST) {
                val selectList = PictureSelector.obtainMultipleResult(data)
                selectList.firstOrNull()?.apply {
                    val mediaPath = when {
                        isCompressed -> compressPath
                        isCut -> cutPath
                        else -> path
                    }
                }
            }
        }
    }

    private fun upload() {
        // Checks run in order and stop at the first missing value; gender, mobile and vcode are
        // not checked here.
        if (_ui.name.length == 0) {
            toast("姓名不能为空")
            return
        }
        if (_ui.age == null) {
            toast("年龄不能为空")
            return
        }
        if (_ui.photoUri == null) {
            toast("照片不能为空")
            return
        }
        // The Uri's own path, so a file name with spaces or other URI-unsafe characters works.
        val file = File(_ui.photoUri!!.path)
        // available() on a freshly opened stream gives the bytes left to read and is used as the
        // file size; the limit is 1024*1024*1024 bytes (1 GiB), and use closes the stream.
        if (FileInputStream(file).use { it.available() } > (1024 * 1024 * 1024).toLong()) {
            toast("图片太大无法上传")
            return
        }
        // Not cancelable, so the form stays blocked while the request runs; the weak references
        // let the callback skip dismiss and finish when the dialog or activity is gone.
        val progress = indeterminateProgressDialog("上传中..") { setCancelable(false) }
        val weakProgress = WeakReference(progress)
        val request = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        // Sent as the part named photo, next to the text fields in the map below.
        val body = MultipartBody.Part.createFormData("photo", file.name, request)

        val activity = WeakReference(this)
        Http.service.uploadAuthInfo(AppUtils.token!!.authorization, mapOf(
                "name" to _ui.name,
                "gender" to _ui.gender.toString(),
                "age" to _ui.age.toString(),
                "mobile" to _ui.mobile,
                "vcode" to _ui.vcode
        ), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { response, e ->
                    weakProgress.get()?.dismiss()
                    // Exactly one of response and e is non-null here; the error path returns
                    // early, so the activity stays open for another try.
                    if (e != null) {
                        error { "认证提交失败: $e" }
                        if (e is HttpException) {
                            try {
                                val errorBody = e.response().errorBody()
                                val json = errorBody?.string()
                                val gson = GsonBuilder().create()
                                // Parses the error body as Resp and shows its message when it has
                                // text; otherwise execution falls through to the generic failure
                                // toast.
                                val message = json?.let { gson.fromJson(it, Resp::class.java) }?.message
                                if (!message.isNullOrBlank()) {
                                    toast(message!!)
                                    return@subscribe
                                }
                            } catch (ex: Exception) {
                                // A body that is not valid Resp JSON ends up here, is logged and
                                // then also gets the generic toast.
                                error { "响应解析失败: ${e.response().errorBody()?.string()}" }
                            }
                        }
                        toast("认证提交失败")
                        return@subscribe
                    } else {
                        toast("认证提交成功")
                        // copy keeps every other field; if no user is cached, me stays null.
                        AppUtils.me = AppUtils.me?.copy(
                                authState = response.authState,
                                mobile = response.mobile
                        )
                    }
                    // Reached only on success.
                    activity.get()?.finish()
                }
    }
}
