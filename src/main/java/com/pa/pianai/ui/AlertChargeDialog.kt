package com.pa.pianai.ui

import android.content.Context
import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.customView

/**
 * The shared Ref lets button handlers close the shown dialog; while its element is null, their
 * cancel calls do nothing.
 */
internal class AlertChargeDialog(val ankoContext: AnkoContext<Context>,
                                 val content: String,
                                 val dialog: Ref.ObjectRef<DialogInterface?>): (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        // The dialog body is built by a separate view DSL that reads this dialog's fields
        builder.customView(AlertChargeDialogLayout(AlertChargeDialogBuilder(ankoContext, content, dialog)))
    }
}
