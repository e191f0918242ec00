/*
 * An RxJava consumer that passes its setting name and text view to the UI's handlerEvent each time
 * an event arrives.
 */
package com.pa.pianai.ui

import android.widget.TextView

import io.reactivex.functions.Consumer

class SettingActivityUIItemFieldView<T>(
    val view: TextView,
    val ui: SettingActivityUI,
    val name: String,
    val type: String,
    val defaultValue: Any?
) : Consumer<Unit> {
    override fun accept(it: Unit) {
        ui.handlerEvent(name, view)
    }
}
