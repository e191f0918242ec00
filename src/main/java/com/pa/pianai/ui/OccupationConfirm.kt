package com.pa.pianai.ui

import io.reactivex.functions.Consumer

class OccupationConfirm(private val layout: OccupationDialogContent):Consumer<Unit>{
    override fun accept(t: Unit) {
        val value = layout.dialog.inputView.element?.text?.toString()
        layout.dialog.valueView.text = value
        // A null value still clears the shown text but leaves infoMap untouched. The dialog is
        // dismissed either way.
        if (null!=value){
            layout.dialog.context.owner.infoMap.put("occupation",value)
        }

        layout.dialog.dialog.element?.dismiss()

    }
}
