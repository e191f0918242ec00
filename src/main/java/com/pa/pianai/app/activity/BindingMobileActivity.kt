/*
 * Lets a signed-in user bind a phone number. Clicks on the send button become a code request
 * followed by a 60-second countdown, merged into one stream of Any. The single subscriber sorts
 * items by type: Long ticks update the button label, and String messages become toasts. The bind
 * action sends the entered number and, on success, copies the returned mobile and lollipop into
 * the cached AppUtils.me. Both paths dereference AppUtils.token with !!, so a stored token is
 * required.
 */
package com.pa.pianai.app.activity

import android.os.Bundle
import android.widget.Toast
import com.jakewharton.rxbinding2.view.clicks
import com.pa.pianai.http.Http
import com.pa.pianai.ui.BindingMobileActivityUI
import com.pa.pianai.utils.AppUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.setContentView
import retrofit2.HttpException

/**
 * 用户绑定手机
 */
class BindingMobileActivity : BaseActivity(), AnkoLogger {

    /**
     * Built lazily on first access, which is the setContentView call in onCreate.
     */
    internal val _ui by lazy { BindingMobileActivityUI() }

    internal val _isVerifyMobile: Boolean
        get() {
            val mobile = _ui.mobileView.text.toString()
            // Accepts exactly 11 digits starting with 1, so "13800000000" passes while
            // "+8613800000000" or a 10-digit number fails.
            return Pattern.compile("^1\\d{10}$").matcher(mobile).matches()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _ui.setContentView(this)
        val total = 60L

        _ui.sendVCodeBtn.clicks()
                .flatMap {
                    if (_isVerifyMobile) {
                        val observable = Http.service.bindMobile(
                                AppUtils.token!!.authorization, _ui.mobileView.text.toString()
                        )

                        // Disabled before the request starts so further clicks cannot start a
                        // second request or countdown; only the error path or the end of the
                        // countdown re-enables it.
                        _ui.sendVCodeBtn.isEnabled = false

                        // request the code first, then count down the waiting seconds
                        Observable.concat<Any>(
                                observable.subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doOnNext {
                                            // The label shows the full 60s as soon as the request
                                            // emits, before the first interval tick arrives one
                                            // second later.
                                            _ui.sendVCodeBtn.text = "重新获取(${total}s)"
                                        },
                                Observable
                                        .interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                                        .take(total)
                        )
                                .onErrorReturn {
                                    // Turns any error into a String message, so the outer click
                                    // stream never terminates and later clicks still work.
                                    _ui.sendVCodeBtn.isEnabled = true
                                    when (it) {
                                        is HttpException -> {
                                            error("验证码获取失败: ${it.code()}, ${it.response()}")
                                            // These codes apply to the code request; the bind
                                            // request below reads 501 differently.
                                            when (it.code()) {
                                                400 -> "用户不存在"
                                                500 -> "验证码发送失败"
                                                501 -> "手机号已被使用"
                                                else -> "验证码无法发送"
                                            }
                                        }
                                        else -> {
                                            error(it.toString())
                                            "获取失败"
                                        }
                                    }
                                }
                    } else {
                        // An invalid number only emits a message and leaves the button enabled.
                        Observable.just("手机号码输入有误")
                    }
                }
                .subscribe {
                    when (it) {
                        is Long -> {
                            // Ticks run 0 to 59, so tick 0 shows 59s and tick 59 gives 0, which
                            // resets the button. Items that are neither Long nor String fall
                            // through this when unhandled.
                            val secs = total - it - 1
                            when {
                                secs > 0 -> _ui.sendVCodeBtn.text = "重新获取(${secs}s)"
                                else -> {
                                    _ui.sendVCodeBtn.isEnabled = true
                                    _ui.sendVCodeBtn.text = "获取验证码"
                                }
                            }
                        }
                        is String -> {
                            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                        }
                    }
                }


        // The first callback argument is ignored; only the mobile number is sent.
        _ui.onBind { _, mobile ->

            val progressDialog = indeterminateProgressDialog("绑定中..") {
                setCancelable(false)
            }
            // The callback dismisses the dialog through this reference and skips dismissal if it
            // has been cleared.
            val dialogWeakRef = WeakReference(progressDialog)

            Http.service.bindMobile(AppUtils.token!!.authorization, mobile)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { user, e ->
                        dialogWeakRef.get()?.dismiss()
                        // The callback receives either a user or an error, and it branches on
                        // whether the error is null.
                        if (e == null) {
                            // If no cached user exists, this stays null rather than creating one.
                            AppUtils.me = AppUtils.me?.copy(
                                    mobile = user.mobile,
                                    lollipop = user.lollipop
                            )
                            Toast.makeText(this, "绑定成功", Toast.LENGTH_SHORT).show()
                            // The activity closes only on success; every failure leaves the screen
                            // open so the user can retry.
                            finish()
                        } else {
                            error("绑定失败:$e")
                            if (e is HttpException) {
                                when (e.code()) {
                                    400 -> Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show()
                                    501 -> Toast.makeText(this, "该账户已绑定过手机", Toast.LENGTH_SHORT).show()
                                    502 -> Toast.makeText(this, "手机号已被使用", Toast.LENGTH_SHORT).show()
                                    else -> Toast.makeText(this, "绑定失败", Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                Toast.makeText(this, "绑定失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
        }
    }
}
