/*
 * Builds the age-setting dialog body: a vertical layout holding a title and a wheel of ages,
 * attached to whatever ViewManager the instance is invoked with. The wheel opens on currentValue,
 * and each selection writes the chosen age straight into ui._userInfo.age and the form's
 * valueView, so nothing has to be read back when the dialog closes.
 */
package com.pa.pianai.ui

import android.graphics.Color
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.LinearLayout
import android.widget.TextView

import com.aigestudio.wheelpicker.WheelPicker

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding

class AgeDialogContent (
        private val ui: RegisterActivityUI,
        private val dataList: List<Int>,
        private var currentValue: Int,
        private val valueView: TextView
) : (ViewManager) -> Unit {
    /**
     * Builds the age wheel and adds it to manager, the parent this content is attached to.
     */
    override fun invoke(manager: ViewManager) : Unit {
        val context = AnkoInternals.getContext(manager)

        val layout = _LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.padding = context.dip(10)

        val title = TextView(context)
        title.text = "年龄设置"
        title.textSize = 18f
        title.setTextColor(Color.BLACK)
        layout.addView(title)

        // 显示框
        val wpDisplay = WheelPicker(context)
        wpDisplay.data = dataList
        // The index is currentValue − 18, so dataList must begin at 18 and rise by one; e.g.
        // currentValue 20 selects index 2.
        wpDisplay.setSelectedItemPosition(currentValue - 18)

        wpDisplay.setCurtain(true)

        wpDisplay.setItemTextColor(Color.LTGRAY)
        wpDisplay.setSelectedItemTextColor(Color.BLACK)
        wpDisplay.setItemAlign(WheelPicker.ALIGN_CENTER)
        wpDisplay.setItemSpace(context.dip(3))

        // 空气模式
        wpDisplay.setAtmospheric(true)
        // 曲线模式
        wpDisplay.setCurved(true)
        wpDisplay.setOnItemSelectedListener(object : WheelPicker.OnItemSelectedListener {
            override fun onItemSelected(picker: WheelPicker?, data: Any?, position: Int) {
                // Items that are not Int are ignored, leaving the age and the shown text
                // unchanged.
                val age = data as? Int
                if (age != null) {
                    // ...年龄变更...
                    ui._userInfo.age = age
                    valueView.text = age.toString()
                }
                return
            }
        })

        // # wp_display布局参数
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The width is widened to fill the layout while the height stays wrap-content.
        params.width = matchParent
        params.topMargin = context.dip(2)

        layout.addView(wpDisplay)
        // Set after addView, these params replace the defaults the layout gave the wheel.
        wpDisplay.layoutParams = params

        AnkoInternals.addView(manager, layout)

        return
    }
}
