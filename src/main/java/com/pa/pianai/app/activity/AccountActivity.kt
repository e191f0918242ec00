package com.pa.pianai.app.activity

import android.os.Bundle
import android.util.Log
import com.pa.pianai.http.Http
import com.pa.pianai.model.bean.User
import com.pa.pianai.ui.AccountActivityUI
import com.pa.pianai.utils.AppUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.setContentView

/**
 *
 *
 *  账户与安全页面:
 *  用户可以修改自己的 [User.wx] 微信 [User.wxState] 与
 *  [User.mobile] 手机号码 [User.mobileState] 的可见状态
 */
class AccountActivity : BaseActivity(), AnkoLogger {

    /** UI */
    private val _ui: AccountActivityUI by lazy { AccountActivityUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _ui.setContentView(this)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the page, so the switches always show the cached user, which
        // onStop has already updated with the edits; nothing is shown when no user is cached.
        AppUtils.me?.apply { _ui.apply(this) }
    }

    override fun onStop() {
        // Changes are saved each time the page stops (left, or the app sent to the background);
        // with no cached user nothing is sent.
        AppUtils.me?.let { me ->
            val map = HashMap<String, String>()
            if (_ui.wechatState != me.wxVisible) {
                // Visibility is sent as text, e.g. a switched-on WeChat state gives wx_state "1".
                val flag = if (_ui.wechatState) 1 else 0
                map["wx_state"] = "$flag"
                me.wxState = flag
            }
            if (_ui.mobileState != me.mobileVisible) {
                val flag = if (_ui.mobileState) 1 else 0
                map["mobile_state"] = "$flag"
                me.mobileState = flag
            }
            if (_ui.wechatID != me.wx) {
                map["wx"] = _ui.wechatID
                me.wx = _ui.wechatID
            }

            // Only changed fields are sent, and an unchanged page makes no call. The cached user
            // is already updated, and a failed request is only logged, not rolled back.
            if (map.isNotEmpty()) {
                // Throws if no token is cached.
                Http.service.me(AppUtils.token!!.authorization, map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(BiConsumer<User?, Throwable?> { _, error ->
                        if (error != null && Log.isLoggable(loggerTag, Log.ERROR)) {
                            Log.e(loggerTag, "更新用户信息失败: $error")
                        }
                    })
            }
        }
        super.onStop()
    }
}
