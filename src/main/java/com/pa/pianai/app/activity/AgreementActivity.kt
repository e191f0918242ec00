/*
 * Shows an agreement page whose title and body can come from the starting intent's "title" and
 * "content" extras; a missing extra leaves that text as the layout sets it.
 */
package com.pa.pianai.app.activity

import android.os.Bundle
import com.pa.pianai.ui.AgreementActivityUI
import org.jetbrains.anko.setContentView

/**
 *
 *
 *  服务协议
 */
class AgreementActivity : BaseActivity() {

    /** UI */
    private val _ui: AgreementActivityUI by lazy { AgreementActivityUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val titleKey = if (intent.hasExtra("title")) "title" else null
        // The title is read only when the extra exists; otherwise it stays null.
        val title = if (titleKey == null) null else intent.getStringExtra(titleKey)

        val content = intent.getStringExtra("content")

        _ui.setContentView(this)
        if (title != null)
            _ui.title = title
        if (content != null)
            _ui.content = content
    }
}
