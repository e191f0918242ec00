/*
 * Click consumer that starts the avatar flow by running ui's checkImagePickerPermissions on the
 * activity's AnkoContext.
 */
package com.pa.pianai.ui

import com.pa.pianai.app.activity.RegisterActivity

import io.reactivex.functions.Consumer

import org.jetbrains.anko.AnkoContext

class ImagePickerClickConsumer<in T> (
        private val context : AnkoContext<RegisterActivity>,
        private val ui: RegisterActivityUI
) : Consumer<Unit> {

    override fun accept(t: Unit) {
        with(ui) { context.checkImagePickerPermissions() }
        return
    }
}
