/*
 * Cancels the view builder's dialog on each event, skipping it while still null.
 */
package com.pa.pianai.ui

import io.reactivex.functions.Consumer

internal class AlertChargeVipDialogCancelConsumer<T>(private val view: AlertChargeVipDialogContent): Consumer<Unit> {
    override fun accept(it: Unit) {
        view.builder.dialog.element?.cancel()
    }
}
