/*
 * Shows another user's profile: it reads the user id from the launching intent, draws any locally
 * stored copy of that user at once, then fetches fresh details from the server and draws them
 * again. The bottom-bar, block, report, gallery and moments callbacks are wired to the shared UI
 * object, and each one acts on the same _id. Network calls run on the IO scheduler and deliver on
 * the main thread, so every callback may touch views and show toasts. Viewing moments is gated by
 * the viewer's own gender and state, which opens either an auth dialog or a charge dialog.
 */
package com.pa.pianai.app.activity

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Toast

import com.pa.pianai.R
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.BlockResp
import com.pa.pianai.model.bean.Hi
import com.pa.pianai.model.bean.Resp
import com.pa.pianai.model.bean.User
import com.pa.pianai.model.enum_.Gender
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.ui.PersonalActivityUI
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.Constants
import com.pa.pianai.utils.PreferenceUtils

import com.google.gson.GsonBuilder
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation

import java.lang.ref.WeakReference
import java.util.Random
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.gray
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.opaque
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.space
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view

import retrofit2.HttpException

class PersonalActivity : BaseActivity(), AnkoLogger {
    /**
     * Built on first access; onCreate touches it before anything else, so the views exist before
     * any listener or apply call.
     */
    private val _ui by lazy { PersonalActivityUI() }
    /**
     * Stays -1 when the intent has no "id" extra; the actions below only proceed when it is above
     * zero.
     */
    private var _id = -1

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _id = intent.getIntExtra("id", -1)
        _ui.setContentView(this)
        // Drawing the stored copy first lets the page show something while fetchUserInfo runs;
        // initByUser then runs a second time on success and replaces the click listeners.
        UserRepository.getById(_id)?.run {
            initByUser(this)
        }
        fetchUserInfo()
        // The bar reports the tapped label's text, so these strings must match the UI's labels
        // exactly; any other label does nothing.
        _ui.onBottomBarClickListener = {
            when (it) {
                "发消息" -> sendMsg()
                "打招呼" -> sayHi()
            }
        }
        _ui.onBlock {
            if (_id > 0) {
                // This dialog cannot be dismissed by the user, so it stays up until the response
                // or error arrives.
                val progressDialog = indeterminateProgressDialog(message = "") { setCancelable(false) }
                // The weak reference does not keep the dialog alive after the activity is gone; if
                // get() returns null, the dismiss is skipped.
                val progressRef = WeakReference(progressDialog)
                Http.service
                    .block(AppUtils.token!!.authorization, _id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(BiConsumer { resp: BlockResp?, err: Throwable? ->
                        progressRef.get()?.dismiss()
                        // A failed block is only logged, not shown to the user.
                        if (err != null) {
                            if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "加入至黑名单失败: $err")
                            return@BiConsumer
                        }
                        // Only status 0 (newly added) and 1 (already added) produce a toast; any
                        // other status or a null response is silent.
                        when (resp?.status) {
                            0 -> Toast.makeText(this, "成功加入至黑名单", Toast.LENGTH_SHORT).show()
                            1 -> Toast.makeText(this, "已添加", Toast.LENGTH_SHORT).show()
                        }
                    })
            }
        }
        _ui.onReport {
            if (_id > 0) {
                Http.service
                    .report(AppUtils.token!!.authorization, _id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(BiConsumer { user: User?, err: Throwable? ->
                        val msg = if (err != null) {
                            // Log.e runs only when ERROR is loggable for this tag.
                            if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "举报失败: $err")
                            if (err is HttpException) {
                                // For HTTP errors the body is parsed as Resp and its message
                                // shown. A missing body, a parse failure or a null message all
                                // reach the fallback text after the elvis.
                                err.response()?.errorBody()?.string()?.let {
                                    try {
                                        GsonBuilder().create().fromJson(it, Resp::class.java).message
                                    } catch (e: Exception) {
                                        if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "错误响应解析失败: $it")
                                        null
                                    }
                                } ?: "举报失败"
                            } else
                                "举报失败"
                        } else
                            "举报已提交"
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    })
            }
        }
    }

    /**
     * Pushes the user into the UI and sets the gallery and moments callbacks. The gallery callback
     * captures this user's id, while the moments callback uses _id.
     */
    private fun initByUser(user: User) {
        _ui.apply(user)
        _ui.onGalleryClickListener = {
            startActivity<GalleryActivity>("user_id" to user.id!!)
        }
        _ui.onMomentClickListener = {
            val me = AppUtils.me
            val willAlter = me == null || when (me.gender) {
                Gender.Female -> me.authState < 2
                Gender.Male -> me.vipState < 1
            }
            if (willAlter) {
                // A null viewer is not female, so it falls to the charge dialog, as a blocked male
                // does.
                if (me?.gender == Gender.Female) {
                    alertAuthDialog()
                } else
                    alertChargeDialog("开通会员查看用户所有动态")
            } else
                startActivity<MomentsActivity>("user_id" to _id)
        }
    }

    private fun sayHi() {
        if (_id > 0) {
            // The stored flag is set and the button hidden before the request is sent; a server
            // error is only logged, so the button stays hidden.
            UserRepository.setHiEnabled(_id)
            _ui.hideHiButton()
            Http.service
                .hi(AppUtils.token!!.authorization, Constants.CHANNEL, Hi(listOf(_id.toString())))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer { resp: Hi?, err: Throwable? ->
                    if (Log.isLoggable(loggerTag, Log.ERROR) && err != null) {
                        Log.e(loggerTag, err.toString())
                    }
                })
        } else
            Toast.makeText(this, "用户异常", Toast.LENGTH_SHORT).show()
    }

    private fun sendMsg() {
        if (_id > 0) {
            // Opens a private chat whose target id is this user's id as a string.
            RongIM.getInstance().startConversation(
                this,
                Conversation.ConversationType.PRIVATE,
                _id.toString(),
                ""
            )
        } else
            Toast.makeText(this, "用户异常", Toast.LENGTH_SHORT).show()
    }

    private fun alertChargeDialog(content: String) {
        // Declared before the builder so the click lambdas below can read it. They run only on a
        // click, after the show() result has been assigned.
        var dialog: DialogInterface? = null
        dialog = alert {
            customView {
                verticalLayout {
                    textView {
                        gravity = Gravity.CENTER
                        text = content
                        textSize = 16F
                        textColor = Color.BLACK
                        verticalPadding = dip(20)
                    }.lparams {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    // 1-pixel horizontal divider between the message and the buttons.
                    view {
                        // opaque forces full alpha on the gray made from 170.
                        backgroundColor = 170.gray.opaque
                    }.lparams {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        height = 1
                    }
                    linearLayout {
                        textView("舍不得") {
                            gravity = Gravity.CENTER
                            textSize = 14F
                            textColor = 170.gray.opaque
                            verticalPadding = dip(10)
                            // throttleFirst passes only the first click in each one-second window,
                            // so a double tap cannot act twice.
                            RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe { dialog?.cancel() }
                        }.lparams {
                            // A zero width with equal weights splits the row evenly between the
                            // two buttons.
                            width = 0
                            weight = 1F
                        }
                        view {
                            backgroundColor = 170.gray.opaque
                        }.lparams {
                            width = 1
                            height = ViewGroup.LayoutParams.MATCH_PARENT
                        }
                        textView("去充值") {
                            gravity = Gravity.CENTER
                            textSize = 14F
                            // Without opaque, the literal has alpha 0 and the text would be
                            // invisible.
                            textColor = 0x3f51b5.opaque
                            verticalPadding = dip(10)
                            RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe {
                                    dialog?.cancel()
                                    // The dialog is cancelled before the charge screen starts.
                                    startActivity<ChargeActivity>()
                                }
                        }.lparams {
                            width = 0
                            weight = 1F
                        }
                    }
                }
            }
        }.show()
    }

    private fun alertAuthDialog() {
        var dialog: DialogInterface? = null
        dialog = alert {
            customView {
                verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    verticalPadding = dip(10)
                    backgroundResource = R.drawable.bg_moment_dialog

                    imageView(R.mipmap.ic_charge_vip_1).lparams {
                        topMargin = dip(30)
                    }
                    textView("您尚未完成认证任务") {
                        textSize = 16F
                        textColor = Color.BLACK
                    }.lparams {
                        topMargin = dip(5)
                    }
                    textView("完成认证任务无限制浏览用户资料!") {
                        textSize = 16F
                        textColor = Color.BLACK
                    }.lparams {
                        topMargin = dip(5)
                    }
                    linearLayout {
                        // The three weighted spaces share the leftover width equally, so both
                        // wrap-content buttons sit centred with equal gaps around them.
                        space {

                        }.lparams {
                            width = 0
                            weight = 1F
                        }
                        textView("我再想想") {
                            gravity = Gravity.CENTER
                            textSize = 14F
                            textColor = 170.gray.opaque
                            verticalPadding = dip(10)
                            horizontalPadding = dip(25)
                            backgroundResource = R.drawable.btn_register_white
                            RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe {
                                    dialog?.cancel()
                                }
                        }.lparams()
                        space {
                        }.lparams {
                            width = 0
                            weight = 1F
                        }
                        textView("立即认证") {
                            gravity = Gravity.CENTER
                            textSize = 14F
                            textColor = Color.WHITE
                            verticalPadding = dip(10)
                            horizontalPadding = dip(25)
                            backgroundResource = R.drawable.btn_register_bg_solid
                            RxView.clicks(this).map(VoidToUnit).throttleFirst(1, TimeUnit.SECONDS)
                                .subscribe {
                                    dialog?.cancel()
                                    // Opens the auth screen after closing the dialog; the profile
                                    // does not re-check the viewer's state on return.
                                    startActivity<AuthActivity>()
                                }
                        }.lparams()
                        space {
                        }.lparams {
                            width = 0
                            weight = 1F
                        }
                    }.lparams {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        topMargin = dip(15)
                    }
                }
            }
        }.show()
    }

    @SuppressLint("CheckResult")
    private fun fetchUserInfo() {
        // Unlike the block dialog, this one keeps the default cancelable setting, so the user can
        // dismiss it early. The callback then finds it already dismissed or collected.
        val progressDialog = indeterminateProgressDialog(message = "获取用户信息..")
        val progressRef = WeakReference(progressDialog)
        // Runs even when _id is -1; the server's reply to that case decides whether the error path
        // is taken.
        Http.service.getUserDetail(AppUtils.token!!.authorization, _id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(BiConsumer { user, err ->
                progressRef.get()?.dismiss()
                if (err != null) {
                    Toast.makeText(this, "获取用户信息异常", Toast.LENGTH_SHORT).show()
                    if (Log.isLoggable(loggerTag, Log.ERROR)) Log.e(loggerTag, "从服务器获取用户信息失败: $err")
                    return@BiConsumer
                }
                // The merge lambda returns its second argument and ignores the first.
                UserRepository.updateOrCreate(user) { _, n -> n }
                initByUser(user)

                // Only occasionally record this view as a visit
                if (Random().nextInt(100) > 90)
                    PreferenceUtils.addVisitor(user)
            })

    }
}
