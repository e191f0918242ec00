/*
 * Configures the nickname dialog by passing itself to NameDialogContent as its custom view. The
 * ObjectRef fields are mutable holders shared with that content: it fills inputView and
 * wordsLimitView as it builds, and dialog must hold the shown dialog for the confirm action to
 * dismiss it.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.customView

class RegisterNameDialogBuilder(val ui: RegisterActivityUI,
                        val ankoContext: AnkoContext<*>,
                        val inputView: Ref.ObjectRef<EditText>,
                        val maxLength: Int,
                        val wordsLimitView: Ref.ObjectRef<TextView>,
                        val dialog: Ref.ObjectRef<DialogInterface>) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        with(builder) {
            customView(NameDialogContent(this@RegisterNameDialogBuilder))
        }
    }
}
