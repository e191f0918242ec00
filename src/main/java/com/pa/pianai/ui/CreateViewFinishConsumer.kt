/*
 * Ends the info screen by finishing the activity that owns the Anko context each time the observed
 * signal emits.
 */
package com.pa.pianai.ui

import com.pa.pianai.app.activity.MineInfoActivity
import io.reactivex.functions.Consumer
import org.jetbrains.anko.AnkoContext

class CreateViewFinishConsumer(val context: AnkoContext<MineInfoActivity>, val ui: MineInfoActivityUI) :
        Consumer<Unit> {
    override fun accept(t: Unit) {
        context.owner.finish()
    }

}
