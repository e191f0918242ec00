/*
 * Reacts to an RxJava Unit click signal by passing its stored name to ui.onBottomBarClickListener,
 * so one listener can tell bottom bar entries apart.
 */
package com.pa.pianai.ui

import io.reactivex.functions.Consumer
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._LinearLayout

internal class BottomBarClickConsumer(
        private val res: Int,
        private val name: String,
        private val layout: _LinearLayout,
        private val ui: PersonalActivityUI,
        private val ankoContext: AnkoContext<*>
) : Consumer<Unit> {

    override fun accept(it: Unit) {
        ui.onBottomBarClickListener.invoke(name)
    }
}
