/*
 * Click action that opens the name dialog by calling showNameDialog on the activity's AnkoContext
 * inside ui's scope; scope and view play no part.
 */
package com.pa.pianai.ui

import android.view.View

import com.pa.pianai.app.activity.RegisterActivity

import kotlinx.coroutines.experimental.CoroutineScope

import org.jetbrains.anko.AnkoContext

class ShowNameDialogAction (
        private val ui: RegisterActivityUI,
        private val context: AnkoContext<RegisterActivity>
) {
    suspend operator fun invoke (scope: CoroutineScope, view: View?) {
        with(ui) { context.showNameDialog() }
        return
    }
}
