/*
 * Routes each Unit signal on a text field to handlerEvent with the field's name and TextView. This
 * is the same (name, view) call the other field consumers make.
 */
package com.pa.pianai.ui

import android.view.View
import android.widget.TextView
import io.reactivex.functions.Consumer

class ItemFieldTextConsumer(val view: TextView,
                            val name: String,
                            val type: String,
                            val defaultValue: Any?,
                            val handlerEvent: (String, View) -> Unit) : Consumer<Unit> {
    override fun accept(t: Unit) {
        handlerEvent(name, view)
    }

}
