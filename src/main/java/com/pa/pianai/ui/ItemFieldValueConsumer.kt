/*
 * Passes each Unit signal from a value row to handlerEvent as the row name plus its value
 * TextView, so the handler receives the view that shows that row's value.
 */
package com.pa.pianai.ui

import android.view.View
import android.widget.TextView
import io.reactivex.functions.Consumer

class ItemFieldValueConsumer(val valueView: TextView, val name: String,
                             val type: String,
                             val defaultValue: Any?,
                             val handlerEvent: (String, View) -> Unit) : Consumer<Unit> {
    override fun accept(t: Unit) {
        handlerEvent(name, valueView)
    }

}
