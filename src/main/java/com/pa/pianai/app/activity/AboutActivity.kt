/*
 * Shows the about page by setting a lazily built layout as the activity's content.
 */
package com.pa.pianai.app.activity

import android.os.Bundle
import com.pa.pianai.ui.AboutActivityUI
import org.jetbrains.anko.setContentView

/**
 *
 *  关于页面
 */
class AboutActivity : BaseActivity() {

    /** UI */
    private val _ui: AboutActivityUI by lazy { AboutActivityUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout object is created on first access here, so it is built once per activity.
        _ui.setContentView(this)
    }
}
