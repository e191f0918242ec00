/*
 * On each click, cancels the builder's dialog if one is set, then starts ChargeActivity from the
 * builder's Anko context.
 */
package com.pa.pianai.ui

import com.pa.pianai.app.activity.ChargeActivity
import io.reactivex.functions.Consumer
import kotlin.Unit
import org.jetbrains.anko.startActivity

internal class ChargeDialogChargeClick<T>(
    private val layout: AlertChargeDialogLayout
) : Consumer<Unit> {
    override fun accept(it: Unit) {
        layout.builder.dialog.element?.cancel()
        layout.builder.context.startActivity<ChargeActivity>()
    }
}
