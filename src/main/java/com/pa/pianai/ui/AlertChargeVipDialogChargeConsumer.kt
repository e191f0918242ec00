/*
 * On each event, cancels the view builder's dialog if it is set, then starts ChargeActivity from
 * the builder's context with extra "index" 1.
 */
package com.pa.pianai.ui

import com.pa.pianai.app.activity.ChargeActivity
import io.reactivex.functions.Consumer
import org.jetbrains.anko.startActivity

internal class AlertChargeVipDialogChargeConsumer<T>(private val view: AlertChargeVipDialogContent): Consumer<Unit> {
    override fun accept(it: Unit) {
        view.builder.dialog.element?.cancel()
        view.builder.context.startActivity<ChargeActivity>("index" to 1)
    }
}
