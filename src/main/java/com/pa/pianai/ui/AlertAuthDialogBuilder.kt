/*
 * Puts the auth prompt layout into an Anko alert as its custom view, passing itself so the buttons
 * can reach its dialog reference and context.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.customView

class AlertAuthDialogBuilder(
    val context: AnkoContext<*>,
    val dialog: Ref.ObjectRef<DialogInterface?>
) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.customView {
            AlertAuthDialogLayout(this@AlertAuthDialogBuilder).invoke(this)
        }
    }
}
