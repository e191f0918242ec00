/*
 * Supplies the customizing lambda for an Anko alert and fills its custom view with
 * ChatToDialogContent.
 */
package com.pa.pianai.app.activity

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

class ChatToAlertBuilder(val activity: ConversationActivity,
                            val dialog: Ref.ObjectRef<*>): (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(alert: AlertBuilder<out DialogInterface>) {

        alert.customView {
            // Passes the builder itself, so the content reads the activity and the dialog
            // reference from it.
            ChatToDialogContent(this@ChatToAlertBuilder).invoke(this)
        }
    }
}
