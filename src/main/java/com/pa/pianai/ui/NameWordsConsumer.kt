/*
 * Updates the nickname counter to length over maxLength, for example 4/12, once wordsLimitView
 * holds a view.
 */
package com.pa.pianai.ui

import io.reactivex.functions.Consumer

internal class NameWordsConsumer(val builder: NameDialogBuilder) : Consumer<CharSequence> {
    override fun accept(it: CharSequence) {
        builder.wordsLimitView.element?.apply { this.text = "${it.length}/${builder.maxLength}" }
    }
}
