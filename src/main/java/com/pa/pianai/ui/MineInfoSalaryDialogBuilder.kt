/*
 * Builds the profile salary dialog: a title over a wheel of Salary values, opened on the current
 * value. The wheel's selection listener writes the chosen salary into the form's value view and
 * into the owning MineInfoActivity's infoMap.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.graphics.Color
import android.widget.TextView
import com.aigestudio.wheelpicker.WheelPicker
import com.pa.pianai.app.activity.MineInfoActivity
import com.pa.pianai.model.enum_.Salary
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

internal class MineInfoSalaryDialogBuilder(
    private val ankoContext: AnkoContext<*>,
    private val dataList: List<Salary>,
    private val currentValue: Salary,
    private val valueView: TextView
) : Function1<AlertBuilder<out DialogInterface>, Unit> {

    /**
     * Adds only a custom view to the builder; no buttons are set here.
     */
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.customView {
            verticalLayout {
                padding = dip(10)
                textView {
                    text = "收入设置"
                    textSize = 18f
                    textColor = Color.BLACK
                    paint.isFakeBoldText = true
                }
                ankoView({ WheelPicker(it) }, 0) {
                    data = dataList
                    // The wheel position is treated as the Salary ordinal, so dataList must follow
                    // the declaration order of Salary.
                    selectedItemPosition = currentValue.ordinal
                    // These calls only style the wheel; they do not change which position is
                    // chosen.
                    setCurtain(true)
                    setItemTextColor(Color.LTGRAY)
                    setSelectedItemTextColor(Color.BLACK)
                    itemAlign = WheelPicker.ALIGN_CENTER
                    setItemSpace(dip(3))
                    setAtmospheric(true)
                    setCurved(true)
                    // Saves on every scroll, with no confirm button. The value is stored as its
                    // ordinal string, and the position maps back through Salary.values().
                    setOnItemSelectedListener { _, _, i ->
                        val value = Salary.values()[i]
                        valueView.text = value.toString()
                        (ankoContext.owner as MineInfoActivity).infoMap["salary"] = value.ordinal.toString()
                    }
                }.lparams {
                    // Full width lets the wheel span the dialog, and the small top margin
                    // separates it from the title.
                    width = matchParent
                    topMargin = dip(2)
                }
            }
        }
    }
}
