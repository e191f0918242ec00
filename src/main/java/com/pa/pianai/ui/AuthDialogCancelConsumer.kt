/*
 * Click handler that cancels the dialog held in the shared Ref box, and does nothing while the box
 * is still empty.
 */
package com.pa.pianai.ui

import android.content.DialogInterface

import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

internal class AuthDialogCancelConsumer(private val dialog: Ref.ObjectRef<DialogInterface?>) : Consumer<Unit> {
    override fun accept(it: Unit) {
        dialog.element?.cancel()
    }

}
