package com.pa.pianai.ui

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.customView

/** Fills the charge alert with its custom view; [dialog] holds the shown dialog so buttons can cancel it. */
class AlertChargeDialogBuilder(val context: AnkoContext<*>, val content: String,
                               val dialog: Ref.ObjectRef<DialogInterface?>) : (AlertBuilder<DialogInterface>) -> Unit {
    /**
     * The view receives this builder itself, which gives it access to context, content and the
     * dialog reference.
     */
    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.customView(AlertChargeDialogLayout(this))
    }

}

/** The charge dialog layouts name this builder ChargeDialogBuilder. */
typealias ChargeDialogBuilder = AlertChargeDialogBuilder
