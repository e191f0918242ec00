/*
 * Fills an Anko alert with the phone-binding prompt; AlertBindDialogContent builds the view from
 * this builder's message, and its buttons use the activity and shared dialog reference.
 */
package com.pa.pianai.app.activity

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

internal class AlertBindDialogBuilder(val activity: ConversationActivity, val content: String, val dialog: Ref.ObjectRef<DialogInterface?>) : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.customView {
            AlertBindDialogContent(this@AlertBindDialogBuilder).invoke(this)
        }
    }

}
