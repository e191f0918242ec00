/*
 * An RxJava consumer that passes its setting name and the row layout to the UI's handlerEvent each
 * time an event arrives.
 */
package com.pa.pianai.ui

import io.reactivex.functions.Consumer

import org.jetbrains.anko._LinearLayout

class SettingActivityUIItemFieldLayout<T>(
    val layout: _LinearLayout,
    val ui: SettingActivityUI,
    val name: String,
    val type: String,
    val defaultValue: Any?
) : Consumer<Unit> {
    override fun accept(it: Unit) {
        ui.handlerEvent(name, layout)
    }
}
