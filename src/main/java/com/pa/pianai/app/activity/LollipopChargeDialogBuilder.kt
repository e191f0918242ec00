/*
 * Supplies an alert's custom body by building a ChargeDialogContent from the activity and the
 * shared dialog reference, then letting it fill the alert's view manager.
 */
package com.pa.pianai.app.activity

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

internal class LollipopChargeDialogBuilder(val activity: ConversationActivity,
                                           val dialog: Ref.ObjectRef<DialogInterface?>)
    : ((AlertBuilder<out DialogInterface>) -> Unit) {
    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.customView { ChargeDialogContent(activity, dialog).invoke(this) }
    }
}
