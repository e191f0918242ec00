/*
 * Supplies the VIP dialog's body as an AlertBuilder setup step, installing an
 * AlertChargeVipDialogContent view that reads this builder's context and dialog ref back.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.customView

class AlertChargeVipDialogBuilder(val context: AnkoContext<*>, val dialog: Ref.ObjectRef<DialogInterface?>) :
    ((AlertBuilder<*>) -> Unit) {
    override fun invoke(builder: AlertBuilder<*>) {
        builder.customView(AlertChargeVipDialogContent(this))
    }
}
