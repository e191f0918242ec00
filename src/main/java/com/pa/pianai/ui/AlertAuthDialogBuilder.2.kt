package com.pa.pianai.ui

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.customView

/**
 * Handlers read dialog.element when tapped, so it may be filled after this runs.
 */
class AlertAuthDialogBuilder(val context: AnkoContext<*>, val dialog: Ref.ObjectRef<DialogInterface?>) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.customView(AlertAuthDialogLayout(this))
    }
}
