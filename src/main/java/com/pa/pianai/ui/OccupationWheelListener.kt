/*
 * Copies each wheel selection into the shown value and into the activity's infoMap under
 * "occupation".
 */
package com.pa.pianai.ui

import com.aigestudio.wheelpicker.WheelPicker
import com.pa.pianai.app.activity.MineInfoActivity

class OccupationWheelListener(private val content: OccupationWheelContent) : WheelPicker.OnItemSelectedListener {
    override fun onItemSelected(picker: WheelPicker, data: Any?, position: Int) {
        // Items that are not strings are skipped, leaving both targets unchanged.
        val value = data as? String
        if (value != null) {
            // The context owner must be a MineInfoActivity, or the cast below throws.
            content.builder.valueView.text = value
            (content.builder.context.owner as MineInfoActivity).infoMap["occupation"] = value
        }
    }
}
