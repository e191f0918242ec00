/*
 * Click handler for the authentication dialog. It cancels the dialog held in the shared Ref box,
 * if one is set, then starts AuthActivity from the given Anko context.
 */
package com.pa.pianai.ui

import android.content.DialogInterface

import com.pa.pianai.app.activity.AuthActivity

import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.startActivity

internal class AuthDialogAuthConsumer(
        private val dialog: Ref.ObjectRef<DialogInterface?>,
        private val receiver: AnkoContext<*>
) : Consumer<Unit> {
    override fun accept(it: Unit) {
        dialog.element?.cancel()
        receiver.startActivity<AuthActivity>()
    }

}
