/*
 * Answers a pull-to-refresh by calling the fragment UI's _onRefresh callback one second later.
 * completeRefresh does nothing.
 */
package com.pa.pianai.ui

import com.pa.pianai.app.fragment.PersonalMomentFragment
import com.pa.pianai.ui.widget.circlerefresh.CircleRefreshLayout
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.android.UI
import org.jetbrains.anko.AnkoContext

class PersonalMomentRefreshListener(
        val ui: PersonalMomentFragmentUI,
        val uiContext: AnkoContext<PersonalMomentFragment>
) :
        CircleRefreshLayout.OnCircleRefreshListener {

    override fun refreshing() {
        // Runs on the UI dispatcher, so the delay suspends without blocking the main thread.
        async(UI) {
            delay(1000)
            ui._onRefresh?.invoke()
        }
    }

    override fun completeRefresh() {
    }

}
