package com.pa.pianai.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.pa.pianai.ui.widget.circlerefresh.CircleRefreshLayout

/** The Anko DSL form of [CircleRefreshLayout]: children take FrameLayout params. */
open class _CircleRefreshLayout(ctx: Context) : CircleRefreshLayout(ctx) {
    inline fun <T : View> T.lparams(
            width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
            height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
            init: FrameLayout.LayoutParams.() -> Unit = {}
    ): T {
        layoutParams = FrameLayout.LayoutParams(width, height).apply(init)
        return this
    }

    /** A refresh callback alone, with nothing to do when the refresh completes. */
    fun setOnRefreshListener(onRefresh: () -> Unit) = setOnRefreshListener(object : OnCircleRefreshListener {
        override fun completeRefresh() {}
        override fun refreshing() = onRefresh()
    })
}
