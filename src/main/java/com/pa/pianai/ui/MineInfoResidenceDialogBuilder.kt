/*
 * Fills an Anko alert dialog with a province wheel and a city wheel side by side for choosing a
 * residence city. The two pickers are stored in Ref.ObjectRef holders passed in from outside, so
 * the OK handler can read their positions after the view is built. Picking a province refills the
 * city wheel from areaList. On OK, the chosen city name is written to the owning
 * MineInfoActivity's infoMap under "residence" and shown in valueView; cancel does nothing.
 */
package com.pa.pianai.ui

import android.content.DialogInterface
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.aigestudio.wheelpicker.WheelPicker
import com.pa.pianai.app.activity.MineInfoActivity
import com.pa.pianai.model.bean.Area
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

/**
 * Used as the configuration lambda of an Anko alert builder. areaList must not be empty, because
 * the city wheel starts from its first entry.
 */
internal class MineInfoResidenceDialogBuilder(
    private val ankoContext: AnkoContext<*>,
    private val province: Ref.ObjectRef<WheelPicker>,
    private val areaList: List<Area>,
    private val city: Ref.ObjectRef<WheelPicker>,
    private val valueView: TextView
) : Function1<AlertBuilder<out DialogInterface>, Unit> {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.customView {
            verticalLayout {
                padding = dip(10)
                textView {
                    text = "城市设置"
                    textSize = 18f
                    textColor = Color.BLACK
                    paint.isFakeBoldText = true
                }
                linearLayout {
                    gravity = Gravity.CENTER_VERTICAL
                    // The picker is stored in a shared holder so the OK handler, which runs after
                    // the view is built, can read its position.
                    province.element = ankoView({ WheelPicker(it) }, 0) {
                        setCurtain(true)
                        setAtmospheric(true)
                        setCurved(true)
                        setItemTextColor(Color.LTGRAY)
                        setSelectedItemTextColor(Color.BLACK)
                        itemAlign = WheelPicker.ALIGN_CENTER
                        horizontalPadding = dip(5)
                        // Province names follow areaList order, so a wheel position is also an
                        // index into areaList.
                        data = areaList.map { it.province }
                    }.lparams(dip(120)) {}
                    city.element = ankoView({ WheelPicker(it) }, 0) {
                        horizontalPadding = dip(5)
                        setCurtain(true)
                        setAtmospheric(true)
                        setCurved(true)
                        setItemTextColor(Color.LTGRAY)
                        setSelectedItemTextColor(Color.BLACK)
                        itemAlign = WheelPicker.ALIGN_CENTER
                        // Throws IndexOutOfBoundsException if areaList is empty.
                        data = areaList[0].cities
                    }.lparams(0, ViewGroup.LayoutParams.WRAP_CONTENT) {
                        weight = 1f
                    }
                    // Show the cities of the chosen province
                    province.element?.setOnItemSelectedListener { _, _, position ->
                        city.element?.data = areaList[position].cities
                    }
                }
            }
        }
        builder.positiveButton(android.R.string.ok) {
            // The settled province, whose cities the city wheel holds (a wheel still moving has
            // not refilled it yet).
            val provinceIndex = province.element?.selectedItemPosition
            val cityIndex = city.element?.currentItemPosition
            // If the province holder is empty, nothing is saved and the dialog just closes.
            if (provinceIndex != null) {
                val provinceValue = areaList[provinceIndex]
                // Falls back to the literal "其它" when the city holder is empty.
                val cityValue = (if (cityIndex != null) {
                    provinceValue.cities[cityIndex]
                } else null) ?: "其它"
                (ankoContext.owner as MineInfoActivity).infoMap["residence"] = cityValue
                valueView.text = cityValue
            }
        }
        builder.negativeButton(android.R.string.cancel) {}
    }
}
