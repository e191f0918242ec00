/*
 * Cancels the charge alert's dialog on each emitted click, and does nothing while no dialog is
 * held.
 */
package com.pa.pianai.ui

import io.reactivex.functions.Consumer
import kotlin.Unit

internal class AlertChargeDialogCancelClick<T> (
    private val layout: AlertChargeDialogLayout
) : Consumer<Unit> {

    override fun accept(it: Unit) {
        layout.builder.dialog.element?.cancel()
    }
}
