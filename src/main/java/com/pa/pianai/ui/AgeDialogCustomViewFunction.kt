/*
 * Builds the age dialog's content: a padded vertical layout with a bold black title above a
 * curved, full-width wheel picker filled from the builder's dataList. The picker opens on
 * currentValue and hands each selection to AgeDialogPickerListener, which writes the chosen age
 * back to the screen.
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

class AgeDialogCustomViewFunction(val ui: AgeDialogBuilderFunction) : Function1<ViewManager, Unit> {
    override fun invoke(manager: ViewManager) {
        manager.verticalLayout {
            padding = dip(10)
            textView {
                setText("年龄设置")
                textSize = 18f
                textColor = Color.BLACK
                paint.setFakeBoldText(true)
            }
            // ankoView wraps the WheelPicker constructor so it can be added inside the Anko DSL;
            // the 0 is the theme argument.
            ankoView({ ctx -> WheelPicker(ctx) }, 0) {
                setData(ui.dataList)
                // the picker's first entry is age 18
                setSelectedItemPosition(ui.currentValue - 18)
                setCurtain(true)
                setItemTextColor(Color.LTGRAY)
                setSelectedItemTextColor(Color.BLACK)
                setItemAlign(WheelPicker.ALIGN_CENTER)
                setItemSpace(dip(3))
                setAtmospheric(true)
                setCurved(true)
                setOnItemSelectedListener(AgeDialogPickerListener(this@AgeDialogCustomViewFunction))
            }.lparams(width = matchParent) {
                topMargin = dip(2)
            }
        }
    }
}
