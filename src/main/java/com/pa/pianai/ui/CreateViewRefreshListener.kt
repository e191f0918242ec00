/*
 * Passes a pull-to-refresh on to fragment._onRefresh after a one-second delay, and does nothing on
 * completeRefresh.
 */
package com.pa.pianai.ui

import com.pa.pianai.ui.widget.circlerefresh.CircleRefreshLayout
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay
import org.jetbrains.anko.AnkoContext

class CreateViewRefreshListener(
    private val context: AnkoContext<*>,
    private val fragment: PrivateFragmentUI,
    private val uiContext: AnkoContext<*>
) : CircleRefreshLayout.OnCircleRefreshListener {
    override fun refreshing() {
        // delay suspends without blocking the main thread, and the callback then runs on it.
        async(UI) {
            delay(1000)
            fragment._onRefresh?.invoke()
        }
    }

    override fun completeRefresh() {
    }
}
