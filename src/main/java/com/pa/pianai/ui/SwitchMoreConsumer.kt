/*
 * RxJava click consumer that calls ui.switchMore(); the Unit emitted by the click stream carries
 * no data and is ignored.
 */
package com.pa.pianai.ui

import com.pa.pianai.app.activity.RegisterActivity

import io.reactivex.functions.Consumer

import org.jetbrains.anko.AnkoContext

class SwitchMoreConsumer<in T>(
        private val context: AnkoContext<RegisterActivity>,
        private val ui: RegisterActivityUI
) : Consumer<Unit> {

    override fun accept(t: Unit) {
        ui.switchMore()
        return
    }
}
