/*
 * RxJava click consumer for one form field: it forwards the field's name and its value TextView to
 * onFieldClick and ignores the emitted Unit.
 */
package com.pa.pianai.ui

import android.widget.TextView

import com.pa.pianai.app.activity.RegisterActivity

import io.reactivex.functions.Consumer

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._LinearLayout

class FieldClickConsumer<in T> (
        private val valueView: TextView,
        private val name: String,
        private val defaultValue: String,
        private val hintStr: String,
        private val layout: _LinearLayout,
        private val context: AnkoContext<RegisterActivity>,
        private  val ui: RegisterActivityUI
) : Consumer<Unit> {

    override fun accept(t: Unit) {
        // with(ui) brings ui into scope, so onFieldClick is resolved with context as its receiver.
        with(ui) { context.onFieldClick(name, valueView) }
        return
    }
}
