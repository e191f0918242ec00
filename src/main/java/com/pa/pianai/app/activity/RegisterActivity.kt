/*
 * Drives sign-up: the screen built by RegisterActivityUI collects the user's details and an
 * optional avatar, and register() submits them. An avatar choice arrives through onActivityResult,
 * which stores a file URI on the UI object that register() later turns back into a File.
 * register() chains the sign-up call, then either an avatar upload or a profile fetch, then a Rong
 * IM connection, caching the token and user in AppUtils along the way. Each navigation starts a
 * new task and clears the old one, so this screen is not left on the back stack.
 */
package com.pa.pianai.app.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.ui.RegisterActivityUI
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.Constants
import com.umeng.analytics.MobclickAgent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient

import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit

import kotlin.collections.firstOrNull

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.clearTask
import org.jetbrains.anko.error
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask
import org.jetbrains.anko.setContentView

class RegisterActivity : BaseActivity(), AnkoLogger {

    val PERMISSION_AVATAR_REQUEST = 401

    private val _ui: RegisterActivityUI by lazy {
        RegisterActivityUI()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _ui.setContentView(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled, so a cancelled pick keeps whatever avatar was chosen before.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // image picker result
                PictureConfig.CHOOSE_REQUEST -> {

                    val selectList = PictureSelector.obtainMultipleResult(data)
                    // Only the first selected item is used; an empty result list leaves the avatar
                    // unchanged.
                    val media = selectList.firstOrNull()
                    media?.let {
                        // 例如 LocalMedia 里面返回三种path
                        // 1.media.getPath(); 为原图path
                        // 2.media.getCutPath();为裁剪后path，需判断media.isCut();是否为true
                        // 3.media.getCompressPath();为压缩后path，需判断media.isCompressed();是否为true
                        val uri = (if (media.isCompressed) {
                            media.compressPath
                        } else if (media.isCut) {
                            media.cutPath
                        } else {
                            media.path
                        }).let { Uri.parse("file://$it") }
                        _ui.avatarUri = uri
                    }
                }
            }
        }
    }

    fun register() {
        _ui.showProgressDialog(this)
        // The channel is written into the UI's own user object before it is sent. The sign-up and
        // the follow-up request both run on io threads, and only the final result moves to the
        // main thread.
        Http.service
                .register(_ui.userInfo.apply { channel = Constants.CHANNEL })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap { token ->
                    AppUtils.token = token
                    // Without an avatar, the profile is fetched with the new token. With one, the
                    // upload result is delayed by one second and then taken as the user. Either
                    // branch must emit the User, because the subscriber treats that value as the
                    // signed-in account.
                    if (_ui.avatarUri == null) {
                        Http.service.me(token.authorization, Constants.CHANNEL)
                    } else {
                        val file = File(URI(_ui.avatarUri.toString()))
                        val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
                        val body = MultipartBody.Part.createFormData("avatar", file.name, requestFile)
                        Http.service
                                .uploadAvatar(token.authorization, body)
                                .delay(1, TimeUnit.SECONDS)
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer { user, error ->
                    _ui.hideProgressDialog(this)
                    // A failure in any step (sign-up, upload or fetch) ends here with a log line
                    // and a toast, and the user stays on this screen to try again.
                    if (error != null) {
                        error(error.toString())
                        Toast.makeText(this, "注册失败,请重试", Toast.LENGTH_SHORT).show()
                        return@BiConsumer
                    }

                    AppUtils.me = user

                    // With no IM token, the IM connection is skipped and the app goes straight to
                    // MainActivity.
                    if (user.imToken == null) {
                        startActivity(intentFor<MainActivity>().newTask().clearTask())
                    } else {
                        // Navigation happens only inside the success callback, so an IM failure
                        // leaves the user here with just a toast.
                        connectToIMServer(user.imToken!!.token) {
                            MobclickAgent.onProfileSignIn(AppUtils.me?.id.toString())

                            // Female users open RecommendActivity. All others open MainActivity
                            // with the show_recommend extra set to true.
                            if (AppUtils.me?.gender == Gender.Female) {
                                startActivity(
                                        intentFor<RecommendActivity>()
                                                .newTask()
                                                .clearTask())
                            } else {
                                startActivity(
                                        intentFor<MainActivity>("show_recommend" to true)
                                                .newTask()
                                                .clearTask())
                            }
                        }
                    }
                })
    }

    private fun connectToIMServer(imToken: String, onSuccess: (String) -> Unit) {
        RongIM.connect(imToken, object : RongIMClient.ConnectCallback() {
            /**
             * Token 错误
             */
            override fun onTokenIncorrect() {
                error { "IM token 错误" }
                // runOnUiThread posts the toast to the main thread. No navigation follows.
                runOnUiThread { Toast.makeText(this@RegisterActivity, "登录异常,请重试", Toast.LENGTH_SHORT).show() }
            }

            /**
             * 连接融云成功
             * @param userId 当前 token 对应的用户 id
             */
            override fun onSuccess(userId: String) {
                onSuccess.invoke(userId)
            }

            /**
             * 连接融云失败
             * @param code 错误码
             */
            override fun onError(code: RongIMClient.ErrorCode) {
                runOnUiThread { Toast.makeText(this@RegisterActivity, "登录异常", Toast.LENGTH_SHORT).show() }
                error { code.toString() }
            }
        })
    }
}
