/*
 * Supplies the custom body of a charge alert: when an Anko alert builder invokes it, it passes the
 * alert's view manager to ChargeDialogCustomView, which reads content, activity and dialog back
 * from this object.
 */
package com.pa.pianai.app.activity

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

internal class AlertChargeDialogBuilder(val activity: ConversationActivity,
                                        val content: String,
                                        val dialog: Ref.ObjectRef<DialogInterface?>)
    : ((AlertBuilder<out DialogInterface>) -> Unit) {
    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.customView { ChargeDialogCustomView(this@AlertChargeDialogBuilder).invoke(this) }
    }
}
