/*
 * An RxJava consumer that finishes the owning SettingActivity on each emitted event. The Anko
 * context's owner must be a SettingActivity, or the cast throws.
 */
package com.pa.pianai.ui

import com.pa.pianai.app.activity.SettingActivity

import io.reactivex.functions.Consumer

import org.jetbrains.anko.AnkoContext

class SettingActivityUIFinish<T>(val context: AnkoContext<T>, val ui: SettingActivityUI) : Consumer<Unit> {
    override fun accept(it: Unit) {
        (context.owner as SettingActivity).finish()
    }
}
