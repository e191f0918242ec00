/*
 * Runs the UI's _onSave callback on each save signal; when _onSave is null nothing happens.
 */
package com.pa.pianai.ui

import io.reactivex.functions.Consumer
import org.jetbrains.anko.AnkoContext

class CreateViewSaveConsumer(val context: AnkoContext<*>, val ui: MineInfoActivityUI) : Consumer<Unit> {
    override fun accept(t: Unit) {
        ui._onSave?.invoke()
    }

}
