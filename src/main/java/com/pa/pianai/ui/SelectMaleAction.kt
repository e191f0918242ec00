/*
 * Click action for the male option: invoking it sets the form's gender through
 * ui.selectGender(Gender.Male); the scope and view it receives do not affect this.
 */
package com.pa.pianai.ui

import android.view.View

import com.pa.pianai.app.activity.RegisterActivity
import com.pa.pianai.model.enum_.Gender

import kotlinx.coroutines.experimental.CoroutineScope

import org.jetbrains.anko.AnkoContext

class SelectMaleAction (
        private val ui: RegisterActivityUI,
        private val context: AnkoContext<RegisterActivity>
) {
    suspend operator fun invoke (scope: CoroutineScope, view: View?) {
        ui.selectGender(Gender.Male)
        return
    }
}
