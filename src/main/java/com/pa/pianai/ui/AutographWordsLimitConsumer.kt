/*
 * Sets the counter label to "current/max", such as "12/30" for 12 characters with maxLength 30; a
 * null sequence throws.
 */
package com.pa.pianai.ui

import io.reactivex.functions.Consumer

class AutographWordsLimitConsumer(val ui: AutographDialogBuilder) : Consumer<CharSequence> {
    override fun accept(t: CharSequence?) {
        ui.wordsLimitView.element?.setText("${t!!.length}/${ui.maxLength}")
    }

}
