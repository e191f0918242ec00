/*
 * Builds the residence dialog body: a title above two wheels side by side, with provinces on a
 * 120dp left wheel and cities filling the rest. Each wheel is stored in the builder's shared Ref
 * holder, so the OK listener can read its position after the dialog closes.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.view.Gravity
import android.view.ViewManager

import com.aigestudio.wheelpicker.WheelPicker

import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

internal class ResidenceDialogView(val builder: ResidenceDialogBuilder): (ViewManager) -> Unit {
	override fun invoke(manager: ViewManager) {
		manager.verticalLayout {
			padding = dip(10)
			textView {
				text = "城市设置"
				textSize = 18f
				textColor = Color.BLACK
			}
			linearLayout {
				gravity = Gravity.CENTER_VERTICAL
				// This is assigned before the selection listener below, which reads the same
				// holder.
				builder.province.element = ankoView({ WheelPicker(it) }, 0) {
					horizontalPadding = dip(5)
					setCurtain(true)
					setAtmospheric(true)
					setCurved(true)
					setItemTextColor(Color.LTGRAY)
					setSelectedItemTextColor(Color.BLACK)
					setItemAlign(WheelPicker.ALIGN_CENTER)
					setData(builder.areaList.map { it.province })
				}.lparams {
					width = dip(120)
				}
				builder.city.element = ankoView({ WheelPicker(it) }, 0) {
					horizontalPadding = dip(5)
					setCurtain(true)
					setAtmospheric(true)
					setCurved(true)
					setItemTextColor(Color.LTGRAY)
					setSelectedItemTextColor(Color.BLACK)
					setItemAlign(WheelPicker.ALIGN_CENTER)
					// The wheel starts with the first province's cities, so areaList must not be
					// empty.
					setData(builder.areaList[0].cities)
				}.lparams {
					weight = 1f
					// Zero width plus weight 1 lets the city wheel take all the space left beside
					// the province wheel.
					width = 0
				}
				// Refill the city wheel whenever another province is chosen
				builder.province.element?.setOnItemSelectedListener { picker, data, position ->
					builder.city.element?.setData(builder.areaList[position].cities)
				}
			}
		}
	}

}
