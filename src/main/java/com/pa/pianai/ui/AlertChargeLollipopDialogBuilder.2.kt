package com.pa.pianai.ui

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.customView

/**
 * The mutable dialog holder lets the content's click handlers cancel the dialog once it exists.
 */
internal class AlertChargeLollipopDialogBuilder(val context: AnkoContext<*>, val dialog: Ref.ObjectRef<DialogInterface?>) : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.customView(AlertChargeLollipopDialogContent(this))
    }
}
