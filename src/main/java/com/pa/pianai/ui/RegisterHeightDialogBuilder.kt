/*
 * Configures the height dialog by handing itself to HeightDialogContent as the custom view; no
 * buttons are added here, and the picker applies each selection as it happens.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.widget.TextView
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.customView

class RegisterHeightDialogBuilder(val ui: RegisterActivityUI,
                          val dataList: List<Int>,
                          val currentValue: Int,
                          val valueView: TextView) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        with(builder) {
            customView(HeightDialogContent(this@RegisterHeightDialogBuilder))
        }
    }
}
