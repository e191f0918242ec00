package com.pa.pianai.ui

import com.pa.pianai.app.activity.ChargeActivity
import io.reactivex.functions.Consumer
import org.jetbrains.anko.startActivity

/** Cancels the lollipop dialog and opens the charge screen on its first tab. */
class LollipopChargeConsumer(private val view: AlertChargeLollipopDialogView): Consumer<Unit> {
    override fun accept(it: Unit) {
        view.builder.dialog.element?.cancel()
        // ChargeActivity starts even when element was null and nothing was cancelled; the "index"
        // extra is 0.
        view.builder.context.startActivity<ChargeActivity>("index" to 0)
    }
}
