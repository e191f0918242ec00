/*
 * Adapts MineInfoActivityUI's handlerEvent into a plain (name, view) function.
 */
package com.pa.pianai.ui

import android.view.View
import com.pa.pianai.app.activity.MineInfoActivity
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._LinearLayout

class CreateViewHandlerFunction(val layout: _LinearLayout, val context: AnkoContext<MineInfoActivity>, val ui: MineInfoActivityUI) :
        Function2<String, View, Unit> {
    override fun invoke(n: String, v: View) {
        // handlerEvent is a member extension on AnkoContext, so with(ui) supplies the receiver
        // needed to call it on context.
        with(ui) { context.handlerEvent(n, v) }
    }

}
