/*
 * Cancels the dialog held by AlertChargeVipDialogContent's builder when a click arrives, and does
 * nothing if it is unset.
 */
package com.pa.pianai.ui

import io.reactivex.functions.Consumer

internal class AlertChargeVipCancelClick<T>(private val owner: AlertChargeVipDialogContent) : Consumer<Unit> {
    override fun accept(it: Unit) {
        owner.builder.dialog.element?.let {dia->
            dia.cancel()
        }
    }
}
