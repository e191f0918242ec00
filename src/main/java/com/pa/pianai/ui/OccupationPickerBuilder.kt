/*
 * Builds the occupation wheel dialog by passing itself to OccupationPickerContent as the holder of
 * the list, the start position and the views to update, then adds an OK button handled by
 * OccupationPickerOkListener.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.widget.TextView
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

class OccupationPickerBuilder(val ui: RegisterActivityUI,
                              val dataList: List<Any>,
                              val currentValue: Int,
                              val valueView:TextView):(AlertBuilder<out DialogInterface>)->Unit{
    override fun invoke(alert: AlertBuilder<out DialogInterface>) {
        alert.customView(OccupationPickerContent(this))
        alert.positiveButton(android.R.string.ok, OccupationPickerOkListener)
    }
}
