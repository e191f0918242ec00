/*
 * Builds the salary dialog: a title over one full-width wheel. The wheel lists dataList and starts
 * at the current salary, and every selection is written straight into the user info and the label.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.view.ViewManager

import com.aigestudio.wheelpicker.WheelPicker
import com.pa.pianai.model.enum_.Salary

import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

internal class SalaryDialogView(private val builder: SalaryDialogBuilder): (ViewManager) -> Unit {
	override fun invoke(manager: ViewManager) {
		manager.verticalLayout {
			padding = dip(10)
			textView {
				text = "收入设置"
				textSize = 18f
				textColor = Color.BLACK
			}
			ankoView({ WheelPicker(it) }, 0) {
				setData(builder.dataList)
				// The enum ordinal is used as a list index, so dataList must follow the order of
				// Salary.values().
				setSelectedItemPosition(builder.currentValue.ordinal)
				setCurtain(true)
				itemTextColor = Color.LTGRAY
				selectedItemTextColor = Color.BLACK
				setItemAlign(WheelPicker.ALIGN_CENTER)
				itemSpace = dip(3)
				setAtmospheric(true)
				isCurved = true
				// position indexes Salary.values() directly; the label shows the enum's toString,
				// not the dataList entry.
				setOnItemSelectedListener { picker, data, position ->
					builder.ui._userInfo.salary = Salary.values()[position]
					builder.valueView.text = builder.ui._userInfo.salary.toString()
				}
			}.lparams {
				width = matchParent
				topMargin = dip(2)
			}
		}
	}
}
