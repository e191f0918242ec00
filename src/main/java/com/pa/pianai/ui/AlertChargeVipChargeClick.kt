/*
 * Handles a click by cancelling the owner's dialog, if present, then opening ChargeActivity with
 * the extra "index" set to 1.
 */
package com.pa.pianai.ui

import com.pa.pianai.app.activity.ChargeActivity
import io.reactivex.functions.Consumer
import org.jetbrains.anko.startActivity

internal class AlertChargeVipChargeClick<T>(private val owner: AlertChargeVipDialogContent) : Consumer<Unit> {
    override fun accept(t: Unit) {
        owner.builder.dialog.element?.cancel()
        owner.builder.context.startActivity<ChargeActivity>("index" to 1)
    }
}
