package com.pa.pianai.ui

import io.reactivex.functions.Consumer

class AutographWordsLimitConsumer(val ui: AutographDialogCustomViewFunction) : Consumer<CharSequence> {
    override fun accept(t: CharSequence?) {
        // Shows count over limit, e.g. "12/30"; null text throws.
        ui.ui.wordsLimitView?.setText("${t!!.length}/${ui.ui.maxLength}")
    }

}
