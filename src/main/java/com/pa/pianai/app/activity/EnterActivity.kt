package com.pa.pianai.app.activity

import android.os.Bundle

import com.pa.pianai.ui.EnterActivityUI

import org.jetbrains.anko.setContentView

class EnterActivity : BaseActivity() {

    private val _ui by lazy { EnterActivityUI() }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _ui.setContentView(this)
    }


}
