/*
 * Cancels the owning content's dialog, if one is set, when a click arrives.
 */
package com.pa.pianai.ui

import io.reactivex.functions.Consumer

internal class AlertChargeLollipopCancelClick<T>(private val owner: AlertChargeLollipopDialogContent) : Consumer<Unit> {
    override fun accept(it: Unit) {
        owner.builder.dialog.element?.cancel()
    }
}
