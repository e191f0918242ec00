/*
 * Handles throttled clicks on the dialog's right-hand button by closing the dialog, then opening
 * ChargeActivity.
 */
package com.pa.pianai.ui

import com.pa.pianai.app.activity.ChargeActivity
import io.reactivex.functions.Consumer
import org.jetbrains.anko.internals.AnkoInternals

class ChargeDialogRechargeClick(private val layout: ChargeDialogLayout) : Consumer<Unit> {
    override fun accept(t: Unit) {
        // The safe call skips cancelling when no dialog is held.
        layout.builder.dialog.element?.cancel()
        AnkoInternals.internalStartActivity(layout.builder.context.ctx, ChargeActivity::class.java, arrayOf())
    }
}
