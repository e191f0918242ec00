/*
 * Supplies the body of an Anko alert for picking an age: it installs a wheel-picker custom view
 * built from this object's fields and adds an OK button.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.widget.TextView
import com.pa.pianai.app.activity.MineInfoActivity
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.customView

class AgeDialogBuilderFunction(val context: AnkoContext<MineInfoActivity>,
                               val dataList: List<Int>, val currentValue: Int,
                               val valueView: TextView) :
        Function1<AlertBuilder<DialogInterface>, Unit> {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        builder.run {
            // Passes itself so the view and its picker listener can reach dataList, currentValue,
            // valueView and the owning activity.
            customView(AgeDialogCustomViewFunction(this@AgeDialogBuilderFunction))
            positiveButton(android.R.string.ok, AgeDialogPositiveFunction)
        }
    }

}
