/*
 * Handles a click by cancelling the owner's dialog, if set, then starting ChargeActivity with the
 * extra "index" set to 0.
 */
package com.pa.pianai.ui

import com.pa.pianai.app.activity.ChargeActivity
import io.reactivex.functions.Consumer
import org.jetbrains.anko.startActivity

internal class AlertChargeLollipopChargeClick<T>(private val owner: AlertChargeLollipopDialogContent) : Consumer<Unit> {
    override fun accept(it: Unit) {
        owner.builder.dialog.element?.cancel()
        owner.builder.context.startActivity<ChargeActivity>("index" to 0)
    }
}
