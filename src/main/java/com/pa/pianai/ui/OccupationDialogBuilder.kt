/*
 * Configures an Anko alert whose whole body is the free-text occupation editor built by
 * OccupationDialogContent, sharing this builder's fields with it.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import com.pa.pianai.app.activity.MineInfoActivity
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.customView

/**
 * The ObjectRef holders are filled by OccupationDialogContent only once the custom view is built,
 * so they are empty until then.
 */
class OccupationDialogBuilder(val context: AnkoContext<MineInfoActivity>, val inputView: Ref.ObjectRef<EditText>, val valueView: TextView, val maxLength: Int, val wordsLimitView: Ref.ObjectRef<TextView>,
                              val dialog: Ref.ObjectRef<DialogInterface>) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        // The content receives this builder, so its handlers can reach the same holders, valueView
        // and maxLength.
        builder.customView { OccupationDialogContent(this@OccupationDialogBuilder).invoke(this) }
    }
}
