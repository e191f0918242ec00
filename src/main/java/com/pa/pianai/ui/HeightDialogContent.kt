/*
 * Builds the height dialog body: a title above a wheel picker that is filled from the builder's
 * list and positioned at the current height. Each wheel selection is written straight into the
 * registration UI's user info and shown in centimetres in the builder's value view, so the choice
 * takes effect without any confirm step.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.view.ViewManager

import com.aigestudio.wheelpicker.WheelPicker

import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

class HeightDialogContent(private val builder: RegisterHeightDialogBuilder) : (ViewManager) -> Unit {
    override fun invoke(receiver: ViewManager) {
        with(receiver) {
            verticalLayout {
                padding = dip(10)
                textView {
                    text = "身高设置"
                    textSize = 18f
                    textColor = Color.BLACK
                }
                ankoView({ WheelPicker(it) }, theme = 0) {
                    data = builder.dataList
                    // Turns a height into a list index by subtracting 140, which lines up only if
                    // dataList starts at 140 and steps by one; for example, 170 selects index 30.
                    selectedItemPosition = builder.currentValue - 140

                    setCurtain(true)
                    itemTextColor = Color.LTGRAY
                    selectedItemTextColor = Color.BLACK
                    itemAlign = WheelPicker.ALIGN_CENTER
                    itemSpace = dip(3)

                    setAtmospheric(true)
                    // 卷曲效果
                    setCurved(true)
                    // Non-Int items fail the safe cast and are ignored; an Int of 165 sets the
                    // height to 165 and shows "165cm".
                    setOnItemSelectedListener(WheelPicker.OnItemSelectedListener { _, data, _ ->
                        (data as? Int)?.let {
                            builder.ui._userInfo.height = it
                            builder.valueView.text = "${it}cm"
                        }
                    })
                }.lparams {
                    width = matchParent
                    topMargin = dip(2)
                }
            }
        }
    }
}
