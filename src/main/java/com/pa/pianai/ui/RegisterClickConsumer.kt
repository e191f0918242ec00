/*
 * Register button consumer: it stops with a toast when the nickname is null or empty, otherwise it
 * calls register() on the activity that owns context.
 */
package com.pa.pianai.ui

import android.widget.Toast

import com.pa.pianai.app.activity.RegisterActivity

import io.reactivex.functions.Consumer

import org.jetbrains.anko.AnkoContext

class RegisterClickConsumer<in T> (
        private val context: AnkoContext<RegisterActivity>,
        private val ui: RegisterActivityUI
) : Consumer<Unit> {

    override fun accept(t: Unit) {
        // orEmpty turns a null name into "", so both cases are rejected; a name of only spaces
        // still passes.
        if (ui._userInfo.name.orEmpty().isEmpty()) {
            Toast.makeText(context.ctx, "昵称不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        val activity = context.owner
        activity.register()
        return
    }
}
