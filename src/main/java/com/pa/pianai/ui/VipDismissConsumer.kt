/*
 * Cancels the VIP dialog on a click; does nothing while the dialog reference is unset.
 */
package com.pa.pianai.ui

import io.reactivex.functions.Consumer

/** Cancels the VIP dialog. */
class VipDismissConsumer(private val view: AlertChargeVipDialogContent): Consumer<Unit> {
    override fun accept(it: Unit) {
        view.builder.dialog.element?.cancel()
    }
}
