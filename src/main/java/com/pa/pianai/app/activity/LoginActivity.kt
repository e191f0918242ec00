/*
 * Signs a user in from a phone/password form, fetches their profile, and optionally connects to
 * the RongIM server before opening MainActivity. The login token goes into AppUtils.token and is
 * used to fetch the profile, which goes into AppUtils.me. Navigation happens only after both
 * requests succeed.
 */
package com.pa.pianai.app.activity

import android.os.Bundle
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.User
import com.pa.pianai.ui.LoginActivityUI
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.Constants
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import java.lang.ref.WeakReference

class LoginActivity : BaseActivity(), AnkoLogger {

    val _ui: LoginActivityUI by lazy { LoginActivityUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _ui.setContentView(this)
        _ui.login {
            val phone = _ui.mobileView.text.toString()
            val password = _ui.passwordView.text.toString()
            // Phone is checked before password, so an empty form reports only the missing phone
            // number.
            when {
                phone.isEmpty() -> toast("手机号码不能为空")
                password.isEmpty() -> toast("密码不能为空")
                else -> {
                    val progress = indeterminateProgressDialog(
                            message = "登录中..",
                            init = { setCancelable(false) }
                    )
                    // The subscription holds the dialog only weakly, so the pending request does
                    // not keep it reachable.
                    val ref = WeakReference(progress)
                    // doOnError sits before flatMap, so it reacts only to a failed login call.
                    // That error still reaches subscribe, which shows its own failure toast as
                    // well.
                    Http.service.login(phone, password)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError { toast("手机号或密码错误") }
                            .observeOn(Schedulers.io())
                            .flatMap {
                                AppUtils.token = it
                                Http.service.me(it.authorization, Constants.CHANNEL)
                            }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { t: User?, e: Throwable? ->
                                ref.get()?.dismiss()
                                // An error from either request ends here after the dialog is
                                // dismissed, leaving the user on the login screen.
                                if (e != null) {
                                    toast("登陆失败")
                                    error(e.toString())
                                    return@subscribe
                                }
                                val user = t!!
                                AppUtils.me = user
                                // Without an IM token, MainActivity opens at once; otherwise it
                                // opens only after the IM connection succeeds.
                                if (user.imToken == null) {
                                    startActivity<MainActivity>()
                                    finish()
                                } else {
                                    connectToIMServer(user.imToken.token) { startActivity<MainActivity>(); finish() }
                                }
                            }
                }
            }
        }
    }

    /**
     * Only onSuccess runs the callback, passing the connected user ID. An incorrect token or a
     * connection error just shows a toast, so no navigation follows.
     */
    fun connectToIMServer(token: String, onSuccess: ((String) -> Unit)) {
        RongIM.connect(token, object : RongIMClient.ConnectCallback() {
            override fun onTokenIncorrect() {
                toast("token错误")
            }

            override fun onError(code: RongIMClient.ErrorCode) {
                toast("$code")
                error(code.toString())
            }

            override fun onSuccess(userId: String) {
                // Logged at error level via AnkoLogger even though it reports success.
                error("onSuccess, userId: $userId")
                onSuccess(userId)
            }
        })
    }
}
