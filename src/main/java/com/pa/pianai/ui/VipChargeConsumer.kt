package com.pa.pianai.ui

import com.pa.pianai.app.activity.ChargeActivity
import io.reactivex.functions.Consumer
import org.jetbrains.anko.startActivity

/** Cancels the VIP dialog and opens the charge screen on its second tab. */
class VipChargeConsumer(private val view: AlertChargeVipDialogContent): Consumer<Unit> {
    override fun accept(it: Unit) {
        view.builder.dialog.element?.cancel()
        // Runs whether or not a dialog was cancelled above; the "index" extra is 1 here, not 0.
        view.builder.context.startActivity<ChargeActivity>("index" to 1)
    }
}
