/*
 * Forwards each Switch state emission to handlerEvent with the field name and the Switch. The
 * Boolean itself is not passed on, so any state has to come from the Switch view.
 */
package com.pa.pianai.ui

import android.view.View
import android.widget.Switch
import io.reactivex.functions.Consumer

class ItemFieldSwitchConsumer(val switchView: Switch, val name: String, val type: String,
                              val defaultValue: Any?,
                              val handlerEvent: (String, View) -> Unit) : Consumer<Boolean> {
    override fun accept(t: Boolean) {
        handlerEvent(name, switchView)
    }
}
