/*
 * An RxJava consumer that passes each switch change to the UI's handlerEvent, along with the
 * setting name and the switch itself.
 */
package com.pa.pianai.ui

import android.widget.Switch

import io.reactivex.functions.Consumer

class SettingActivityUIItemFieldSwitch<T>(
    val switch: Switch,
    val ui: SettingActivityUI,
    val name: String,
    val type: String,
    val defaultValue: Any?
) : Consumer<Boolean> {
    override fun accept(it: Boolean) {
        // The emitted Boolean is not passed on; only the name and the switch reach handlerEvent.
        ui.handlerEvent(name, switch)
    }
}
