package com.pa.pianai.ui

import android.content.DialogInterface

import io.reactivex.functions.Consumer

// Cancels the dialog kept in the first slot of the holder.
internal class AlertAuthDialogCancelClick(private val dialog: Array<DialogInterface?>) : Consumer<Unit> {
    /**
     * The safe call skips cancel if the slot is still empty.
     */
    override fun accept(it: Unit) {
        dialog[0]?.cancel()
    }
}
