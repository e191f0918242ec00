/*
 * Assembles the occupation wheel dialog from OccupationWheelContent and adds an OK button.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.widget.TextView
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.customView

class OccupationWheelDialogBuilder(val context: AnkoContext<*>, val dataList: List<String>, val currentValue: Int, val valueView: TextView)
    : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.customView { OccupationWheelContent(this@OccupationWheelDialogBuilder).invoke(this) }
        // The OK button only closes the dialog, because the wheel listener has already stored each
        // selection.
        builder.positiveButton(android.R.string.ok, OccupationOkClick)
    }
}
