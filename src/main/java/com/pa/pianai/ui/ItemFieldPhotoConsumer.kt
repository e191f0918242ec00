/*
 * Forwards each Unit signal on a photo field to the shared handlerEvent, passing the field's name
 * and its SimpleDraweeView so the handler can tell fields apart by name.
 */
package com.pa.pianai.ui

import android.view.View
import com.facebook.drawee.view.SimpleDraweeView
import io.reactivex.functions.Consumer

class ItemFieldPhotoConsumer(val view: SimpleDraweeView,
                             val name: String,
                             val type: String,
                             val defaultValue: Any?,
                             val handlerEvent: (String, View) -> Unit) : Consumer<Unit> {
    override fun accept(t: Unit) {
        handlerEvent(name, view)
    }

}
