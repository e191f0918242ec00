/*
 * Confirms the occupation dialog: copies the input to the value view, stores it under "occupation"
 * when present, then dismisses the dialog.
 */
package com.pa.pianai.ui

import io.reactivex.functions.Consumer

class OccupationConfirm(private val content: OccupationDialogContent):Consumer<Unit>{
    override fun accept(t: Unit) {
        val value = content.builder.inputView.element?.text?.toString()
        content.builder.valueView.text = value
        if (null!=value){
            content.builder.context.owner.infoMap.put("occupation",value)
        }

        content.builder.dialog.element?.dismiss()

    }
}
