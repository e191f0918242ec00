/*
 * Supplies the customizing lambda for an Anko alert and fills the alert's custom view with
 * AlertChargeVipDialogContent, built from the activity and the shared dialog reference.
 */
package com.pa.pianai.app.activity

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

class ChargeVipAlertBuilder(val activity: ConversationActivity,
                            val dialog: Ref.ObjectRef<DialogInterface?>): (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(alert: AlertBuilder<out DialogInterface>) {

        alert.customView {
            // The same ObjectRef object is handed on, so a dialog stored into it later is visible
            // to the content.
            AlertChargeVipDialogContent(activity, dialog).invoke(this)
        }
    }
}
