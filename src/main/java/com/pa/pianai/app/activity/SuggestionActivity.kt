/*
 * Shows the suggestion screen; all layout and behaviour come from SuggestionActivityUI.
 */
package com.pa.pianai.app.activity

import android.os.Bundle
import com.pa.pianai.ui.SuggestionActivityUI
import org.jetbrains.anko.setContentView

class SuggestionActivity : BaseActivity() {
    private val _ui by lazy { SuggestionActivityUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _ui.setContentView(this)
    }
}
