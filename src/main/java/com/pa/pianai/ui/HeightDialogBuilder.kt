/*
 * Builds a height-picking alert dialog with a title above a curved WheelPicker that is filled with
 * dataList and preset from currentValue. Each time the wheel settles on an Int, the listener
 * updates valueView and records the value under "height" in the owning MineInfoActivity's infoMap.
 * The choice is therefore kept while the wheel moves, not when the dialog is confirmed.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.graphics.Color
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.aigestudio.wheelpicker.WheelPicker
import com.pa.pianai.app.activity.MineInfoActivity
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

internal class HeightDialogBuilder(
    val ankoContext: AnkoContext<*>,
    val dataList: List<*>,
    val currentValue: Int,
    val valueView: TextView
) : Function1<AlertBuilder<out DialogInterface>, Unit> {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.customView {
            verticalLayout {
                context.dip(10).let {
                    padding = it
                }
                textView {
                    text = "身高设置"
                    textSize = 18f
                    textColor = Color.BLACK
                    paint.isFakeBoldText = true
                }
                val wv = WheelPicker(context)
                wv.setData(dataList)
                // the height list starts at 140 cm
                wv.setSelectedItemPosition(currentValue - 140)

                wv.setCurtain(true)
                wv.setItemTextColor(Color.LTGRAY)
                wv.setSelectedItemTextColor(Color.BLACK)

                wv.setItemAlign(WheelPicker.ALIGN_CENTER)
                wv.setItemSpace(context.dip(3))
                wv.setAtmospheric(true)
                wv.setCurved(true)

                wv.setOnItemSelectedListener(object : WheelPicker.OnItemSelectedListener {
                    override fun onItemSelected(picker: WheelPicker?, data: Any?, position: Int) {
                        // Items that are not Int are ignored, so neither the label nor infoMap
                        // changes; a pick of 172 shows 172cm and stores the string "172".
                        if (data is Int) {
                            valueView.text = "${data}cm"
                            // The owner must be a MineInfoActivity, otherwise this cast throws.
                            val activity = ankoContext.owner as MineInfoActivity
                            activity.infoMap["height"] = data.toString()
                        }
                    }
                })
                addView(wv)
                wv.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    width = matchParent
                    topMargin = context.dip(2)
                }
            }
        }
        // The OK button adds no action of its own, since the listener has already stored the
        // selection.
        builder.positiveButton(android.R.string.ok) {}
    }
}
