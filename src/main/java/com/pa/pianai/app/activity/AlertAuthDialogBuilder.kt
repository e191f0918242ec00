/*
 * Supplies an Anko alert's custom view by handing its view manager to AlertAuthDialogContent,
 * which reads this builder's activity and shared dialog reference.
 */
package com.pa.pianai.app.activity

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

internal class AlertAuthDialogBuilder(val activity: ConversationActivity, val dialog: Ref.ObjectRef<DialogInterface?>) : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.customView {
            AlertAuthDialogContent(this@AlertAuthDialogBuilder).invoke(this)
        }
    }

}
