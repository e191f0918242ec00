/*
 * On each notification, cancels the charge dialog if one is stored, then starts ChargeActivity
 * from the builder's context.
 */
package com.pa.pianai.ui

import com.pa.pianai.app.activity.ChargeActivity

import io.reactivex.functions.Consumer

import org.jetbrains.anko.startActivity

class ChargeDialogRechargeConsumer(private val layout: ChargeDialogLayout): Consumer<Unit> {
    override fun accept(it: Unit) {
        layout.builder.dialog.element?.cancel()
        layout.builder.context.startActivity<ChargeActivity>()
    }
}
