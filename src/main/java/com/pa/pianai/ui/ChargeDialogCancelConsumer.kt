/*
 * Cancels the charge dialog held by the layout's builder, doing nothing while unset.
 */
package com.pa.pianai.ui

import io.reactivex.functions.Consumer

class ChargeDialogCancelConsumer(private val layout: ChargeDialogLayout): Consumer<Unit> {
    override fun accept(it: Unit) {
        layout.builder.dialog.element?.cancel()
    }
}
