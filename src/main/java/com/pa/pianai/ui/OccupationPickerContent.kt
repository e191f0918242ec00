/*
 * Lays out a titled panel with a curved wheel picker filled from the builder's data list. Each
 * selection is written into both the builder's value view and the registration UI's user info at
 * once, so closing with OK has nothing left to apply.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.view.ViewManager
import com.aigestudio.wheelpicker.WheelPicker
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding

class OccupationPickerContent(private val builder: OccupationPickerBuilder) : (ViewManager) -> Unit {
    override fun invoke(manager: ViewManager) {
        manager.verticalLayout {
            horizontalPadding = dip(10)
            verticalPadding = dip(10)
            textView {
                text = "职业设置"
                textSize = 18.0f
                textColor = Color.BLACK
                paint.isFakeBoldText = true
            }
            (ankoView({ WheelPicker(it) }, theme = 0) {
                data = builder.dataList
                // currentValue is an index into dataList, not the occupation text, so 0 selects
                // the first entry.
                selectedItemPosition = builder.currentValue
                setCurtain(true)
                itemTextColor = Color.LTGRAY
                selectedItemTextColor = Color.BLACK
                itemAlign = 0
                itemSpace = dip(3)
                setAtmospheric(true)
                isCurved = true
                setOnItemSelectedListener { _, data, _ ->
                    if (data is String) {
                        builder.valueView.text = data
                        builder.ui._userInfo.occupation = data
                    }
                }
            }.lparams(matchParent){
                topMargin = dip(2)
            })
        }
    }
}
