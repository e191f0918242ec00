/*
 * Accepts Unit events and does nothing with any of them.
 */
package com.pa.pianai.ui

import io.reactivex.functions.Consumer

internal object HideMoreDialogConsumer : Consumer<Unit> {

    override fun accept(it: Unit) {
        //no-op
    }
}
