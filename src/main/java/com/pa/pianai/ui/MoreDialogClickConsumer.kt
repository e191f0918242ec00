/*
 * Hides the more dialog through the listener's ui on each click.
 */
package com.pa.pianai.ui

import io.reactivex.functions.Consumer

internal class MoreDialogClickConsumer(private val listener: MoreDialogStopListener) : Consumer<Unit> {

    override fun accept(it: Unit) {
        listener.ui.hideMoreDialog()
    }
}
