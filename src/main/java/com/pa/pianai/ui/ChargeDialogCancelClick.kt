/*
 * On each click, cancels the dialog stored in the layout's builder, and does nothing if none is
 * stored.
 */
package com.pa.pianai.ui

import io.reactivex.functions.Consumer

class ChargeDialogCancelClick(private val layout: ChargeDialogLayout) : Consumer<Unit> {
    override fun accept(t: Unit) {
        layout.builder.dialog.element?.cancel()
    }
}
