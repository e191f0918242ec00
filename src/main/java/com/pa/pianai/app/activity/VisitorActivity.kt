/*
 * Shows the visitors screen, first filling the stored visitor list if it is short, and picks a VIP
 * or normal view.
 */
package com.pa.pianai.app.activity

import android.os.Bundle
import com.pa.pianai.model.repository.UserRepository
import com.pa.pianai.ui.VisitorActivityUI
import com.pa.pianai.utils.AppUtils
import com.pa.pianai.utils.PreferenceUtils
import org.jetbrains.anko.setContentView

class VisitorActivity : BaseActivity() {

    private val _ui by lazy { VisitorActivityUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With fewer than 6 stored visitors, each user returned by UserRepository.get(6) is added.
        if (PreferenceUtils.visitors.size < 6) {
            UserRepository.get(6).forEach { PreferenceUtils.addVisitor(it) }
        }
        _ui.setContentView(this)
        // A missing user counts as vipState 0 and gets the normal view.
        if (AppUtils.me?.vipState ?: 0 > 0) {
            _ui.showVIPView()
        } else {
            _ui.showNormalView()
        }
    }
}
