/*
 * Builds the body of the occupation wheel dialog: a bold title above a curved WheelPicker filled
 * from the builder's dataList. The picker starts at the builder's currentValue and hands every
 * selection to OccupationWheelListener, which writes it back through this content's builder.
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

class OccupationWheelContent(val builder: OccupationWheelDialogBuilder) : (ViewManager) -> Unit {
    override fun invoke(manager: ViewManager) {
        manager.verticalLayout {
            padding = dip(10)

            textView {
                text = "职业设置"
                textSize = 18f
                textColor = Color.BLACK
                paint.isFakeBoldText = true
            }

            // ankoView wraps the WheelPicker, with no theme override, so it can be placed in the
            // Anko layout.
            ankoView({ WheelPicker(it) }, 0) {
                data = builder.dataList
                // currentValue is an index into dataList, so 2 selects the third entry.
                selectedItemPosition = builder.currentValue
                setCurtain(true)
                itemTextColor = Color.LTGRAY
                selectedItemTextColor = Color.BLACK
                setItemAlign(WheelPicker.ALIGN_CENTER)
                setItemSpace(dip(3))
                setAtmospheric(true)
                setCurved(true)
                // The listener is given this content, so it reaches the builder's valueView and
                // context.
                setOnItemSelectedListener(OccupationWheelListener(this@OccupationWheelContent))
            }.lparams(matchParent) {
                topMargin = dip(2)
            }
        }
    }
}
