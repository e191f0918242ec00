package com.pa.pianai.ui

import io.reactivex.functions.Consumer

class OccupationConfirm(private val layout: OccupationDialogContent):Consumer<Unit>{
    override fun accept(t: Unit) {
        val value = layout.builder.inputView.element?.text?.toString()
        layout.builder.valueView.text = value
        // A null value still clears the shown text but leaves infoMap untouched. The dialog is
        // dismissed either way.
        if (null!=value){
            layout.builder.context.owner.infoMap.put("occupation",value)
        }

        layout.builder.dialog.element?.dismiss()

    }
}
