package com.pa.pianai.ui

import android.content.DialogInterface

import com.pa.pianai.app.activity.AuthActivity

import io.reactivex.functions.Consumer

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.startActivity

// Cancels the dialog kept in the first slot of the holder, then opens the auth screen.
internal class AlertAuthDialogAuthClick(
        private val dialog: Array<DialogInterface?>,
        private val dialogContext: AnkoContext<*>
) : Consumer<Unit> {
    /**
     * Cancel is skipped when the slot is empty, but the auth screen still opens.
     */
    override fun accept(it: Unit) {
        dialog[0]?.cancel()
        dialogContext.startActivity<AuthActivity>()
    }
}
