package com.pa.pianai.ui

import io.reactivex.functions.Consumer
import org.jetbrains.anko.toast

class AutographSaveConsumer(val ui: AutographDialogCustomViewFunction) : Consumer<Unit> {
    override fun accept(t: Unit) {
        // Empty input shows a toast and keeps the dialog open. Otherwise the text goes to the row
        // and infoMap, then the dialog closes.
        if (ui.ui.inputView?.text.isNullOrEmpty())
            ui.ui.context.ctx.toast("签名不能为空")
        else {
            val value = ui.ui.inputView?.text?.toString() ?: ""
            ui.ui.valueView.setText(value)
            val activity = ui.ui.context.owner
            activity.infoMap.put("autograph", value)
            ui.ui.dialog?.dismiss()
        }
    }

}
