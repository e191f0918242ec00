/*
 * Shows the sales screen by setting the lazily built SalesActivityUI as the content view in
 * onCreate.
 */
package com.pa.pianai.app.activity

import android.os.Bundle
import com.pa.pianai.ui.SalesActivityUI
import org.jetbrains.anko.setContentView

class SalesActivity : BaseActivity() {

    private val _ui by lazy { SalesActivityUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _ui.setContentView(this)
    }
}
