/*
 * Configures an age-picking alert: applied to an AlertBuilder, it installs AgeDialogContent, built
 * from the same UI, value list, current value and target TextView, and adds an OK button handled
 * by AgeDialogPositiveButton.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.widget.TextView
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

class AgeDialogBuilder(val ui: RegisterActivityUI,
                       val dataList: List<Int>,
                       val currentValue: Int,
                       val valueView: TextView) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        with(builder) {
            customView(AgeDialogContent(ui, dataList, currentValue, valueView))
            positiveButton(android.R.string.ok, AgeDialogPositiveButton)
        }
    }
}
