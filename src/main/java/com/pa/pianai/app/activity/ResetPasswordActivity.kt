/*
 * Lets a user set a new password after an SMS verification code, with the form built by
 * ResetPasswordActivityUI and its fields looked up by label in editMap. Clicks on the send-code
 * button call sendSms and then run a one-minute countdown on the button. The countdown ticks and
 * any error messages go to one subscriber. The confirm button checks the fields locally. It then
 * calls updatePassword with the stored token when type is "reset", or resetPassword with the typed
 * mobile when type is "forget".
 */
package com.pa.pianai.app.activity

import android.os.Bundle
import android.widget.Toast
import com.jakewharton.rxbinding2.view.RxView
import com.pa.pianai.http.Http
import com.pa.pianai.ui.ResetPasswordActivityUI
import com.pa.pianai.utils.AppUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.setContentView
import retrofit2.HttpException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class ResetPasswordActivity : BaseActivity(), AnkoLogger {
    var type: String? = "reset"
    internal val _ui by lazy {
        ResetPasswordActivityUI()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra replaces the "reset" default, so a missing extra leaves type null and the
        // confirm handler sends no request.
        type = intent.getStringExtra("type")
        _ui.setContentView(this)

        RxView.clicks(_ui.sendVcodeBtn)
            .map { Unit }
            .flatMap {
                // With no phone field on the form, the number falls back to the logged-in user's
                // stored mobile.
                val mobile = _ui.editMap["手机号码"]?.text?.toString()
                    ?: AppUtils.me?.mobile

                // Only typed numbers are checked here, because isValidMobile returns true when
                // there is no phone field.
                if (!isValidMobile()) {
                    return@flatMap Observable.just("手机号码输入有误")
                }
                mobile.isNullOrEmpty().let {
                    if (it) {
                        Observable.just("手机号码不存在,无法发送验证码")
                    } else {
                        // The !! holds because the empty check above has ruled out null.
                        Http.service.sendSms(mobile!!).let {
                            // The button stays disabled until the countdown ends or the request
                            // fails, so a second send is not started while one runs.
                            _ui.sendVcodeBtn.isEnabled = false
                            // concat starts the countdown only after sendSms completes, so a
                            // failed send produces no ticks. onErrorReturn turns any failure into
                            // a message string, which keeps the outer click stream alive.
                            Observable.concat(
                                it
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnNext { _ui.sendVcodeBtn.text = "重新获取(${60}s)" },
                                Observable
                                    .interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                                    .take(60)
                            ).onErrorReturn { it ->
                                _ui.sendVcodeBtn.isEnabled = true
                                if (it is HttpException) {
                                    error { "验证码获取失败: ${it.code()}, ${it.response()}" }
                                    // A 400 status maps to a user-not-found message and 500 to a
                                    // send-failure message; any other status gets a generic one.
                                    when (it.code()) {
                                        400 -> "用户不存在"
                                        500 -> "验证码发送失败"
                                        else -> "验证码无法发送"
                                    }
                                } else {
                                    error { it.toString() }
                                    "获取失败"
                                }
                            }
                        }
                    }
                }
            }
            .subscribe() {
                // Long values drive the countdown, String values are messages to show
                if (it is Long) {
                    // interval emits 0 through 59, so sec runs 59, 58 … 1. On the last tick (it =
                    // 59) sec is 0, so the button is re-enabled and gets its initial label back.
                    val sec = 60 - it - 1
                    if (sec > 0) {
                        _ui.sendVcodeBtn.text = "重新获取(${sec}s)"
                    } else {
                        _ui.sendVcodeBtn.isEnabled = true
                        _ui.sendVcodeBtn.text = "获取验证码"
                    }
                } else if (it is String && it.isNotEmpty()) {
                    Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                }
            }

        // throttleFirst drops further clicks within one second of an accepted one, so a double tap
        // sends one request.
        RxView.clicks(_ui.confirmBtn)
            .map { Unit }
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                val mobile = _ui.editMap["手机号码"]?.text?.toString()
                // These three fields must exist in editMap, or the !! throws.
                val vcode = _ui.editMap["验证码"]!!.text.toString()
                val password = _ui.editMap["设置密码"]!!.text.toString()
                val confirmPassword = _ui.editMap["确认密码"]!!.text.toString()

                if (password.isEmpty()) {
                    Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show()
                    return@subscribe
                }

                // Lengths 6 through 18 inclusive pass; for example, 5 or 19 characters are
                // rejected.
                if (password.length !in (6..18)) {
                    Toast.makeText(this, "密码输入错误", Toast.LENGTH_SHORT).show()
                    return@subscribe
                }

                if (password != confirmPassword) {
                    Toast.makeText(this, "密码输入不一致", Toast.LENGTH_SHORT).show()
                    return@subscribe
                }

                // A null mobile means the form has no phone field, so the format check is skipped,
                // and the forget path passes that null to resetPassword.
                if (mobile != null && !isValidMobile()) {
                    Toast.makeText(this, "手机号码输入错误", Toast.LENGTH_SHORT).show()
                    return@subscribe
                }

                if(type == "reset"){
                    // Needs a stored token; a null AppUtils.token throws here.
                    Http.service.updatePassword(AppUtils.token!!.authorization, password, vcode)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { res, err ->
                            if (err != null) {
                                Toast.makeText(this, "密码设置失败", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(this, "密码设置成功", Toast.LENGTH_SHORT).show()
                                // The screen closes only after the server call succeeds; on error
                                // the user stays on it to retry.
                                finish()
                            }
                        }
                }else if(type == "forget"){
                    Http.service.resetPassword(password, vcode, mobile)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { res, err ->
                            if (err != null) {
                                Toast.makeText(this, "密码设置失败", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(this, "密码设置成功", Toast.LENGTH_SHORT).show()
                                finish()
                            }
                        }
                }
            }

    }

    /**
     * Applies the same empty, 6–18 length and match rules as the confirm handler, but returns one
     * boolean and shows no message.
     */
    fun isValidPassword(): Boolean {
        val vcode = _ui.editMap["验证码"]!!.text.toString()
        val password = _ui.editMap["设置密码"]!!.text.toString()
        val confirmPassword = _ui.editMap["确认密码"]!!.text.toString()
        return !password.isEmpty() && password.length in (6..18) && password == confirmPassword
    }

    fun isValidMobile(): Boolean {
        // Returns true when there is no phone field. Otherwise the text must be exactly 11 digits
        // starting with 1, so a 10- or 12-digit entry fails.
        return _ui.editMap["手机号码"]?.text?.let {
            Pattern.compile("^1\\d{10}$")
                .matcher(it.toString())
                .matches()
        } ?: true
    }
}
