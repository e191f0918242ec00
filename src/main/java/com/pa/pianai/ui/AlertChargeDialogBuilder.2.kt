package com.pa.pianai.ui

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.customView

/**
 * The dialog holder is filled in after building, so click handlers reach the dialog through it,
 * not at construction.
 */
internal class AlertChargeDialogBuilder(val context: AnkoContext<*>, val content: String, val dialog: Ref.ObjectRef<DialogInterface?>) : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.customView(AlertChargeDialogContent(this))
    }
}
