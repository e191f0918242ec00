/*
 * Stores the picked age as soon as the wheel settles: under "age" in the activity's infoMap and as
 * the text of the dialog's value TextView.
 */
package com.pa.pianai.ui

import com.aigestudio.wheelpicker.WheelPicker

class AgeDialogPickerListener(val ui: AgeDialogCustomViewFunction) : WheelPicker.OnItemSelectedListener {
    override fun onItemSelected(picker: WheelPicker?, data: Any?, position: Int) {
        // Any data that is not an Int is ignored.
        val num = (data as? Int) ?: return
        val activity = ui.ui.context.owner
        activity.infoMap.put("age", num.toString())
        ui.ui.valueView.text = num.toString()
    }
}
