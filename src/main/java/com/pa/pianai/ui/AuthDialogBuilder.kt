/*
 * Makes an Anko alert builder use AuthDialogLayout as its body; the layout calls back through this
 * builder to reach the shared dialog reference and the context.
 */
package com.pa.pianai.ui

import android.content.DialogInterface

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.customView

class AuthDialogBuilder(val context:AnkoContext<*>,
                        val dialog: Ref.ObjectRef<DialogInterface?>)
    : Function1<AlertBuilder<out DialogInterface>, Unit> {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) = with(builder) {
        customView { AuthDialogLayout(this@AuthDialogBuilder).invoke(this@customView) }
    }
}
