/*
 * Shows the real-name verification page and passes a number derived from the cached user to the
 * layout each time the page starts, so it refreshes on return.
 */
package com.pa.pianai.app.activity

import android.os.Bundle
import com.pa.pianai.ui.AuthActivityUI
import com.pa.pianai.utils.AppUtils
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.setContentView

/**
 *
 *
 *  实名认证页面
 */
class AuthActivity : BaseActivity(), AnkoLogger {

    /** UI */
    private val _ui: AuthActivityUI by lazy { AuthActivityUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _ui.setContentView(this)
    }

    override fun onStart() {
        super.onStart()

        // 资料完善度超过 85% 时按认证状态 + 1 显示, 否则为 0
        AppUtils.me?.let {
            // The rate must be strictly above 85: a rate of 85 gives 0, while a rate of 90 with
            // authState 1 gives 2.
            val state = if (it.completionRate > 85) it.authState + 1 else 0
            _ui.apply(state)
        }
    }
}
