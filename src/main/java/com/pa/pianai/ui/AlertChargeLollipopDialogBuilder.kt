package com.pa.pianai.ui

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.customView

/** Fills the "not enough lollipops" alert with its custom view; [dialog] holds the shown dialog. */
class AlertChargeLollipopDialogBuilder(val context: AnkoContext<*>,
                                       val dialog: Ref.ObjectRef<DialogInterface?>): (AlertBuilder<DialogInterface>) -> Unit{
    /**
     * The view keeps this builder, and its click consumers reach dialog and context through
     * view.builder.
     */
    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.customView(AlertChargeLollipopDialogView(this))
    }
    
}
