/*
 * Shows the settings screen and handles logging out.
 */
package com.pa.pianai.app.activity

import android.content.Intent
import android.os.Bundle
import com.pa.pianai.im.IM
import com.pa.pianai.ui.SettingActivityUI
import com.pa.pianai.utils.AppUtils
import org.jetbrains.anko.alert
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.startActivity

class SettingActivity : BaseActivity() {
    private val _ui by lazy { SettingActivityUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _ui.setContentView(this)
    }

    /**
     * Logout is refused while the user has no bound mobile (null or empty), and a dialog offers to
     * start binding instead. Otherwise it logs out of IM, clears the token and opens
     * EnterActivity.
     */
    fun logout() {
        if (AppUtils.me?.mobile.isNullOrEmpty()) {
            alert {
                message = "您尚未绑定手机,退出登录将导致该账户无法登录,请先绑定手机。"
                positiveButton(android.R.string.ok) {
                    startActivity<BindingMobileActivity>()
                }
            }.show()
            return
        }

        IM.logout()
        AppUtils.token = null
        val intent = AnkoInternals.createIntent(this, EnterActivity::class.java, arrayOf())
        // CLEAR_TASK together with NEW_TASK removes the whole existing task, this screen included,
        // so Back cannot return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }
}
