/*
 * Cancels the lollipop dialog on a click; does nothing while the dialog reference is unset.
 */
package com.pa.pianai.ui

import io.reactivex.functions.Consumer

/** Cancels the lollipop dialog. */
class LollipopDismissConsumer(private val view: AlertChargeLollipopDialogView): Consumer<Unit> {
    override fun accept(it: Unit) {
        view.builder.dialog.element?.cancel()
    }
}
