/*
 * Refills the city wheel with the cities of the area picked in the first wheel.
 */
package com.pa.pianai.ui

import com.aigestudio.wheelpicker.WheelPicker

internal class ResidenceWheelListener(private val content: ResidenceDialogView) : WheelPicker.OnItemSelectedListener {
    override fun onItemSelected(picker: WheelPicker, data: Any?, position: Int) {
        // Position indexes areaList directly; if no city wheel is set, nothing happens.
        content.builder.city.element?.data = content.builder.areaList[position].cities
    }
}
