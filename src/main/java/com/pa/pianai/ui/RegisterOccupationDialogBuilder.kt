/*
 * Holds the shared state for the free-text occupation dialog and installs
 * RegisterOccupationDialogContent as its view.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import com.pa.pianai.app.activity.RegisterActivity
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.customView

/**
 * The three Ref.ObjectRef holders are filled in or read by the content; if dialog is still null
 * when confirm is pressed, the value is saved but the dialog stays open.
 */
class RegisterOccupationDialogBuilder(val ui: RegisterActivityUI,
                              val context: AnkoContext<RegisterActivity>,
                              val inputView:Ref.ObjectRef<EditText?>,
                              val valueView:TextView,
                              val maxLength:Int,
                              val wordsLimitView: Ref.ObjectRef<TextView?>,
                              val dialog: Ref.ObjectRef<DialogInterface?>): (AlertBuilder<out DialogInterface>)->Unit{
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.customView(RegisterOccupationDialogContent(this))
    }
}
