/*
 * Handles a save signal from the signature dialog. Empty input only shows a toast and leaves the
 * dialog open. Otherwise the text goes to the value view and to infoMap under "autograph", then
 * the dialog is dismissed.
 */
package com.pa.pianai.ui

import io.reactivex.functions.Consumer
import org.jetbrains.anko.toast

class AutographSaveConsumer(val ui: AutographDialogBuilder) : Consumer<Unit> {
    override fun accept(t: Unit) {
        // A null input element also counts as empty.
        if (ui.inputView.element?.text.isNullOrEmpty())
            ui.ankoContext.ctx.toast("签名不能为空")
        else {
            val value = ui.inputView.element?.text?.toString() ?: ""
            ui.valueView.setText(value)
            val activity = ui.ankoContext.owner
            activity.infoMap.put("autograph", value)
            ui.dialog.element?.dismiss()
        }
    }

}
