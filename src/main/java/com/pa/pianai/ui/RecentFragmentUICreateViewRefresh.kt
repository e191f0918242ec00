/*
 * Pull-to-refresh listener: when refreshing starts, it waits one second on the UI dispatcher and
 * then calls the owner's refresh callback.
 */
package com.pa.pianai.ui

import android.support.v4.app.Fragment
import com.pa.pianai.ui.widget.circlerefresh.CircleRefreshLayout
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay
import org.jetbrains.anko.AnkoContext

class RecentFragmentUICreateViewRefresh(
        val context: AnkoContext<Fragment>,
        val owner: RecentFragmentUI,
        val uiContext: AnkoContext<Fragment>
) : CircleRefreshLayout.OnCircleRefreshListener {
    override fun refreshing() {
        //下拉刷新
        async(UI) {
            //延迟1秒后执行刷新回调
            delay(1000)
            // If no callback is set, nothing runs after the delay.
            owner._onRefresh?.invoke()
        }
    }

    override fun completeRefresh() {

    }
}
